/*
 * Drives MainActivity through the Compose test rule, then checks both the screen and what the stub
 * server and print shadow recorded. The helpers find nodes by text. ver waits up to five seconds
 * for a text to appear or vanish, llenar types into fields found by label and pulsar clicks, so
 * product rows are addressed by their full formatted line.
 */
package com.example.tiendaapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.print.PrintAttributes
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.ServidorTienda
import stubs.ShadowPrintManager
import stubs.ShadowWebViewRenderer
import java.io.File

/** Each job run from MainActivity against the API stand-in, which holds two products at start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SystemaVentasTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with P1 and P2, no sales and
     * no print jobs.
     */
    init {
        ServidorTienda.iniciar(Producto("P1", "Arroz", 4.5, 10), Producto("P2", "Leche & Miel", 3.2, 5))
        ShadowPrintManager.trabajos.clear()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun ver(texto: String, presente: Boolean = true) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() == presente
    }

    private fun llenar(vararg campos: Pair<String, String>) =
        campos.forEach { (campo, valor) -> rule.onNodeWithText(campo).performTextInput(valor) }

    private fun pulsar(texto: String) = rule.onNodeWithText(texto).performClick()

    /** The README's start command runs this test: it saves the screen to target/screen.png. */
    @Test fun inicioListaLosProductos() {
        ver("P1  Arroz  S/. 4.50  Stock: 10")
        ver("P2  Leche & Miel  S/. 3.20  Stock: 5")
        val vista = rule.activity.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        // Writing fails if the target directory is missing, since the path is relative to the
        // working directory.
        File("target/screen.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun guardarAgregaElProducto() {
        llenar("Código" to "P3", "Nombre" to "Azúcar", "Precio" to "2.5", "Stock" to "7")
        pulsar("Guardar")
        ver("P3  Azúcar  S/. 2.50  Stock: 7")
        assertEquals(Producto("P3", "Azúcar", 2.5, 7), ServidorTienda.productos["P3"])
        // The same code again is refused by the server because P3 now exists.
        pulsar("Guardar")
        ver("Producto no guardado")
    }

    @Test fun modificarCambiaElProducto() {
        llenar("Código" to "P1", "Nombre" to "Arroz extra", "Precio" to "5", "Stock" to "8")
        pulsar("Modificar")
        ver("P1  Arroz extra  S/. 5.00  Stock: 8")
        assertEquals(Producto("P1", "Arroz extra", 5.0, 8), ServidorTienda.productos["P1"])
    }

    @Test fun eliminarQuitaElProducto() {
        ver("P2  Leche")
        llenar("Código" to "P2")
        pulsar("Eliminar")
        // The row vanishes only after the delete succeeded and the list was reloaded.
        ver("P2  Leche", presente = false)
        assertEquals(setOf("P1"), ServidorTienda.productos.keys)
    }

    @Test fun ventaRegistraLaVentaEImprimeElVoucher() {
        pulsar("Ventas")
        ver("P2  Leche")
        pulsar("P2  Leche & Miel  S/. 3.20  Stock: 5")
        llenar("Cantidad" to "2")
        ver("Total: S/. 6.40")
        pulsar("Vender")
        // Stock 3 is 5 minus the 2 sold, which shows both the sale and the reload; 6.4 is 3.2 × 2.
        ver("P2  Leche & Miel  S/. 3.20  Stock: 3")
        assertEquals(6.4, ServidorTienda.ventas.single().getDouble("total"), 1e-9)
        val trabajo = ShadowPrintManager.trabajos.single()
        assertTrue(trabajo.nombre.matches(Regex("Voucher_Tienda_\\d+")))
        assertEquals(PrintAttributes.MediaSize.ISO_A4, trabajo.atributos.mediaSize)
        val html = (trabajo.adaptador as ShadowWebViewRenderer.PaginaImprimible).html
        // The ampersand must arrive escaped, the quantity as a whole cell and the total with two
        // decimals.
        assertTrue(html.contains("Leche &amp; Miel") && html.contains(">2<") && html.contains("6.40"))
    }

    @Test fun reporteMuestraLasVentasRegistradas() {
        // Sales are added before the tab opens, since Reporte fetches on entering; 9.0 + 3.2 gives
        // 12.20.
        ServidorTienda.ventas += listOf(JSONObject().put("total", 9.0), JSONObject().put("total", 3.2))
        pulsar("Reporte")
        ver("Total vendido: S/. 12.20")
        ver("Número de ventas: 2")
    }

    @Test fun datosInvalidosDanMensajeYNoSeEnvian() {
        // Stock is left empty so Guardar is refused, and 11 exceeds Arroz's stock of 10; the
        // server must stay untouched.
        llenar("Código" to "P9", "Nombre" to "Pan", "Precio" to "1.5")
        pulsar("Guardar")
        ver("Complete todos los campos")
        pulsar("Ventas")
        pulsar("P1  Arroz  S/. 4.50  Stock: 10")
        llenar("Cantidad" to "11")
        pulsar("Vender")
        ver("Cantidad no válida")
        assertEquals(setOf("P1", "P2"), ServidorTienda.productos.keys)
        assertTrue(ServidorTienda.ventas.isEmpty())
    }
}
