/*
 * Wraps the shop backend's endpoints with Volley: fetches the product list and a sales summary,
 * and posts product create, update and delete plus sales. Each method builds a JSON request on
 * BASE_URL plus an endpoint file, adds it to one shared queue and answers through a callback.
 * Failures become an empty list, "0.00"/"0" or false rather than errors.
 */
package com.example.tiendaapp

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

object API {

    /**
     * Read once when the object initialises, from the tienda.baseUrl system property or else the
     * built-in default; endpoint names are appended directly, so the value must end with a slash.
     */
    private val BASE_URL = System.getProperty("tienda.baseUrl", "https://shop-api.example/api_tienda/tienda/")
    private var cola: RequestQueue? = null

    /**
     * Builds the queue on first use and reuses it afterwards; using the application context keeps
     * the queue from holding on to an Activity.
     */
    private fun cola(context: Context) = cola ?: Volley.newRequestQueue(context.applicationContext).also { cola = it }

    // --- GETs ---
    fun listarProductos(context: Context, callback: (List<Producto>) -> Unit) {
        val request = JsonArrayRequest(Request.Method.GET, BASE_URL + "listar_productos.php", null,
            { response ->
                val lista = mutableListOf<Producto>()
                // precio and stock are read as strings and then parsed, e.g. "12.50" becomes 12.5;
                // one malformed row throws, and the whole list is replaced by an empty one, the
                // same result as a network error or an empty catalogue.
                try {
                    for (i in 0 until response.length()) {
                        val obj = response.getJSONObject(i)
                        lista.add(Producto(
                            obj.getString("codigo"),
                            obj.getString("nombre"),
                            obj.getString("precio").toDouble(),
                            obj.getString("stock").toInt()
                        ))
                    }
                    callback(lista)
                } catch (e: Exception) {
                    callback(emptyList())
                }
            },
            { callback(emptyList()) }
        )
        // Every call shares one Volley queue, built once on the application context.
        cola(context).add(request)
    }

    fun obtenerReporte(context: Context, callback: (String, String) -> Unit) {
        val request = JsonObjectRequest(Request.Method.GET, BASE_URL + "reporte_ventas.php", null,
            { response ->
                val dinero = response.optString("total_dinero", "0.00")
                // Missing keys fall back to the same zero strings the error listener sends, so the
                // callback receives two strings on every path.
                val ventas = response.optString("total_ventas", "0")
                callback(dinero, ventas)
            },
            { callback("0.00", "0") }
        )
        cola(context).add(request)
    }

    // --- POSTs (CRUD) ---

    fun guardarProducto(context: Context, p: Producto, callback: (Boolean) -> Unit) {
        enviarRequest(context, "guardar_producto.php", p, callback)
    }

    fun modificarProducto(context: Context, p: Producto, callback: (Boolean) -> Unit) {
        enviarRequest(context, "modificar_producto.php", p, callback)
    }

    fun borrarProducto(context: Context, codigo: String, callback: (Boolean) -> Unit) {
        val params = JSONObject()
        params.put("codigo", codigo)
        val request = JsonObjectRequest(Request.Method.POST, BASE_URL + "borrar_producto.php", params,
            { r -> callback(r.optString("resultado") == "1") }, { callback(false) })
        cola(context).add(request)
    }

    fun registrarVenta(context: Context, p: Producto, cantidad: Int, total: Double, callback: (Boolean) -> Unit) {
        val params = JSONObject()
        params.put("codigo", p.codigo)
        params.put("nombre", p.nombre)
        params.put("cantidad", cantidad)
        params.put("total", total)

        val request = JsonObjectRequest(Request.Method.POST, BASE_URL + "registrar_venta.php", params,
            { r -> callback(r.optString("resultado") == "1") }, { callback(false) })
        cola(context).add(request)
    }

    /**
     * Success means the reply's resultado reads as "1" through optString, so a numeric 1 also
     * counts, while a missing key gives "" and therefore false.
     */
    private fun enviarRequest(context: Context, endpoint: String, p: Producto, callback: (Boolean) -> Unit) {
        val params = JSONObject()
        params.put("codigo", p.codigo)
        params.put("nombre", p.nombre)
        params.put("precio", p.precio)
        params.put("stock", p.stock)

        val request = JsonObjectRequest(Request.Method.POST, BASE_URL + endpoint, params,
            { r -> callback(r.optString("resultado") == "1") }, { callback(false) })
        cola(context).add(request)
    }
}
