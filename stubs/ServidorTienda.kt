// Stand-in for the shop's JSON API server behind API.kt's BASE_URL, which is not here: it keeps products and
// sales in memory and answers on 127.0.0.1 under /api_tienda/tienda/. Starting it points API.kt at it through
// the tienda.baseUrl property.
package stubs

import com.example.tiendaapp.Producto
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale

object ServidorTienda {
    val productos = linkedMapOf<String, Producto>()
    /** Each sale as registrar_venta.php received it: codigo, nombre, cantidad, total. */
    val ventas = mutableListOf<JSONObject>()
    /** While true, each connection is dropped unanswered, as by an unreachable server. */
    @Volatile var apagado = false

    init {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api_tienda/tienda/") { ex ->
            if (apagado) return@createContext ex.close()
            val body = ex.requestBody.readBytes().decodeToString()
            val datos = if (body.isBlank()) JSONObject() else JSONObject(body)
            val respuesta = synchronized(this) { responder(ex.requestURI.path.substringAfterLast('/'), datos) }.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, respuesta.size.toLong())
            ex.responseBody.use { it.write(respuesta) }
        }
        server.start()
        System.setProperty("tienda.baseUrl", "http://127.0.0.1:${server.address.port}/api_tienda/tienda/")
    }

    /** Empties the store, then holds these products. */
    fun iniciar(vararg iniciales: Producto) = synchronized(this) {
        productos.clear()
        ventas.clear()
        iniciales.forEach { productos[it.codigo] = it }
    }

    private fun responder(endpoint: String, datos: JSONObject): String {
        val codigo = datos.optString("codigo")
        val actual = productos[codigo]
        fun recibido() = Producto(codigo, datos.getString("nombre"), datos.getDouble("precio"), datos.getInt("stock"))
        val ok = when (endpoint) {
            "listar_productos.php" -> return JSONArray(productos.values.map {
                JSONObject(mapOf("codigo" to it.codigo, "nombre" to it.nombre, "precio" to "${it.precio}", "stock" to "${it.stock}"))
            }).toString()
            "reporte_ventas.php" -> return JSONObject(mapOf("total_ventas" to "${ventas.size}",
                "total_dinero" to "%.2f".format(Locale.ROOT, ventas.sumOf { it.getDouble("total") }))).toString()
            "guardar_producto.php" -> actual == null && productos.put(codigo, recibido()) == null
            "modificar_producto.php" -> actual != null && productos.put(codigo, recibido()) != null
            "borrar_producto.php" -> productos.remove(codigo) != null
            "registrar_venta.php" -> actual != null && ventas.add(datos) &&
                productos.put(codigo, actual.copy(stock = actual.stock - datos.getInt("cantidad"))) != null
            else -> false
        }
        return JSONObject().put("resultado", if (ok) "1" else "0").toString()
    }
}
