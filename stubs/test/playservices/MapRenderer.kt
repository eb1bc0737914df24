package playservices

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Stand-in for Google Play services' map renderer, which can't run here: a proxy behind the real
 * maps client's creator answers each delegate interface, hands the one map to getMapAsync's
 * callback and records the calls made on the map.
 */
class MapRenderer private constructor() : InvocationHandler {

    /** A call made on the map, with the arguments that the client wrapped unwrapped. */
    class Call(@JvmField val method: Method, @JvmField val args: Array<Any?>, @JvmField val result: Any?)

    private var map: Any? = null

    companion object {
        @JvmField
        val calls = mutableListOf<Call>()

        /** Sets the creator that the client caches (zzca.zzc), so that it skips its Play services check. */
        @JvmStatic
        fun install() {
            calls.clear()
            val creator = Class.forName("com.google.android.gms.maps.internal.zzca").getDeclaredField("zzc")
            creator.isAccessible = true
            creator.set(null, MapRenderer().proxy(creator.type))
        }

        /** Calls the listener last set through setter with the argument, as the renderer does on a tap. */
        @JvmStatic
        fun fire(setter: String, argument: Any?) {
            val call = calls.last { it.method.name == setter }
            call.method.parameterTypes[0].declaredMethods[0].invoke(call.args[0], argument)
        }

        private fun unwrap(args: Array<Any?>?): Array<Any?> =
            (args ?: arrayOf()).map { if (it is IObjectWrapper) ObjectWrapper.unwrap<Any>(it) else it }.toTypedArray()
    }

    private fun proxy(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type), this)

    private fun map(): Any = map ?: proxy(IGoogleMapDelegate::class.java).also { map = it }

    override fun invoke(self: Any, method: Method, args: Array<Any?>?): Any? {
        val type = method.returnType
        val result: Any? = when {
            method.name == "onCreateView" || method.name == "getView" ->
                ObjectWrapper.wrap(FrameLayout(RuntimeEnvironment.getApplication()))
            method.name == "getMapAsync" -> {
                val map = map()
                Handler(Looper.getMainLooper()).post {
                    method.parameterTypes[0].declaredMethods[0].invoke(args!![0], map)
                }
                null
            }
            type == IGoogleMapDelegate::class.java -> map()
            type == IObjectWrapper::class.java -> ObjectWrapper.wrap(method.name + unwrap(args).contentToString())
            type.isInterface -> proxy(type)
            // Booleans are true only for equals on itself; setters are not kept, so
            // isMyLocationEnabled stays false, unlike a real map.
            type == java.lang.Boolean.TYPE -> args?.size == 1 && self === args[0]
            type.isPrimitive && type != Void.TYPE -> java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0)
            else -> null
        }
        if (self === map) {
            calls.add(Call(method, unwrap(args), result))
        }
        return result
    }
}
