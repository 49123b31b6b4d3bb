/*
 * Checks that, with the stub server dropping every connection, each of the six API calls still
 * answers its callback with a failure value and leaves fewer than ten extra threads.
 */
package com.example.tiendaapp

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ServidorTienda

@RunWith(RobolectricTestRunner::class)
class APITest {
    @Test fun sinServidorCadaLlamadaDaSuValorDeFallo() {
        ServidorTienda.apagado = true
        try {
            val contexto = RuntimeEnvironment.getApplication()
            val hilos = Thread.activeCount()
            val producto = Producto("P1", "Arroz", 4.5, 10)
            val resultados = mutableListOf<String>()
            API.listarProductos(contexto) { resultados += "$it" }
            API.guardarProducto(contexto, producto) { resultados += "guardar $it" }
            API.modificarProducto(contexto, producto) { resultados += "modificar $it" }
            API.borrarProducto(contexto, "P1") { resultados += "borrar $it" }
            API.registrarVenta(contexto, producto, 1, 4.5) { resultados += "venta $it" }
            API.obtenerReporte(contexto) { dinero, ventas -> resultados += "$dinero $ventas" }
            val limite = System.currentTimeMillis() + 10000
            // Idles the main looper, where posted callbacks run, until six results arrive or ten
            // seconds pass.
            while (resultados.size < 6 && System.currentTimeMillis() < limite) shadowOf(Looper.getMainLooper()).idle()
            // Sorted because callback order is not fixed; an empty list and "0.00 0" are the
            // failure values of listing and report.
            assertEquals(listOf("0.00 0", "[]", "borrar false", "guardar false", "modificar false", "venta false"),
                resultados.sorted())
            assertTrue(Thread.activeCount() < hilos + 10)
        } finally {
            // Restored in finally so later tests reach a working server even when an assertion
            // fails.
            ServidorTienda.apagado = false
        }
    }
}
