/*
 * Lays out a three-tab shop screen in Compose. Its root owns the product list and the message
 * line, and hands the list, a reload callback and a message setter down to the product and sales
 * tabs. Each form button reads its fields only when pressed and calls API with a callback. On
 * success it runs the shared reload, which replaces the whole list from API.listarProductos, so
 * both tabs show the server's current stock. A successful sale also hands a VoucherData to
 * PDFManager, and the report tab fetches its own totals.
 */
package com.example.tiendaapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All of the app's screens: tabs Productos (CRUD), Ventas (sale and voucher) and Reporte. Messages of
 * each action show under the tabs.
 */
@Composable
fun SystemaVentas() {
    val context = LocalContext.current
    // 0 selects Productos, 1 Ventas and any other value Reporte, matching the order of the titles
    // below.
    var tab by remember { mutableStateOf(0) }
    var productos by remember { mutableStateOf(listOf<Producto>()) }
    var mensaje by remember { mutableStateOf("") }
    // In the shown code, this is the only writer of productos. It swaps in the whole list the API
    // returns, so each successful change shows up by refetching rather than by editing the list
    // locally.
    val cargar = { API.listarProductos(context) { productos = it } }
    // Keyed on Unit, the effect runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { cargar() }

    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF006C4C))) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                TabRow(selectedTabIndex = tab) {
                    // Picking a tab also clears mensaje, so a message from one tab never shows
                    // under another.
                    listOf("Productos", "Ventas", "Reporte").forEachIndexed { i, titulo ->
                        Tab(selected = tab == i, onClick = { tab = i; mensaje = "" }, text = { Text(titulo) })
                    }
                }
                Text(mensaje, Modifier.padding(8.dp))
                // Only the selected branch is composed, so leaving a tab discards its remembered
                // fields and selection, and Reporte fetches again each time it is opened.
                when (tab) {
                    0 -> Productos(productos, cargar) { mensaje = it }
                    1 -> Ventas(productos, cargar) { mensaje = it }
                    else -> Reporte()
                }
            }
        }
    }
}

@Composable
private fun Productos(productos: List<Producto>, cargar: () -> Unit, avisar: (String) -> Unit) {
    val context = LocalContext.current
    var codigo by remember { mutableStateOf("") }
    var nombre by remember { mutableStateOf("") }
    var precio by remember { mutableStateOf("") }
    var stock by remember { mutableStateOf("") }
    // Sends the product of the fields with guardar or modificar; "hecho" completes the message.
    val enviar = { hecho: String, llamada: (Producto, (Boolean) -> Unit) -> Unit ->
        val p = precio.toDoubleOrNull()
        val s = stock.toIntOrNull()
        if (codigo.isBlank() || nombre.isBlank() || p == null || s == null) avisar("Complete todos los campos")
        else llamada(Producto(codigo, nombre, p, s)) { ok ->
            avisar(if (ok) "Producto $hecho" else "Producto no $hecho")
            // Reloads only on success; a refused call keeps the shown list and the typed fields.
            if (ok) cargar()
        }
    }
    Campo("Código", codigo) { codigo = it }
    Campo("Nombre", nombre) { nombre = it }
    Campo("Precio", precio) { precio = it }
    Campo("Stock", stock) { stock = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { enviar("guardado") { p, cb -> API.guardarProducto(context, p, cb) } }) { Text("Guardar") }
        Button(onClick = { enviar("modificado") { p, cb -> API.modificarProducto(context, p, cb) } }) { Text("Modificar") }
        Button(onClick = {
            if (codigo.isBlank()) avisar("Ingrese el código")
            else API.borrarProducto(context, codigo) { ok ->
                avisar(if (ok) "Producto eliminado" else "Producto no eliminado")
                if (ok) cargar()
            }
        }) { Text("Eliminar") }
    }
    // Rows are clickable here, but the empty handler does nothing with the choice.
    Lista(productos) {}
}

@Composable
private fun Ventas(productos: List<Producto>, cargar: () -> Unit, avisar: (String) -> Unit) {
    val context = LocalContext.current
    var elegido by remember { mutableStateOf<Producto?>(null) }
    var cantidad by remember { mutableStateOf("") }
    // Recomputed on each recomposition: no product or an unparsable quantity counts as 0, and a
    // price of 3.2 with "2" gives 6.4, shown as 6.40.
    val total = (elegido?.precio ?: 0.0) * (cantidad.toIntOrNull() ?: 0)
    Text("Producto: ${elegido?.nombre ?: "-"}")
    Campo("Cantidad", cantidad) { cantidad = it }
    // format uses the default locale, so the decimal separator follows the device.
    Text("Total: S/. %.2f".format(total))
    // elegido is copied to p so the smart cast holds and the callback works on that same product.
    // The stock check uses the chosen row's stock, so with stock 10 a quantity of 11, 0 or "x" is
    // refused.
    Button(onClick = {
        val p = elegido
        val c = cantidad.toIntOrNull()
        if (p == null) avisar("Seleccione un producto")
        else if (c == null || c <= 0 || c > p.stock) avisar("Cantidad no válida")
        else API.registrarVenta(context, p, c, total) { ok ->
            avisar(if (ok) "Venta registrada" else "Venta no registrada")
            // After success, the voucher gets the current time, and the selection is cleared, so
            // the total drops to 0 until a row of the reloaded list is picked; Cantidad keeps its
            // text.
            if (ok) {
                val fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
                PDFManager(context).generarVoucherPDF(VoucherData(p.nombre, c, p.precio, total, fecha))
                elegido = null
                cargar()
            }
        }
    }) { Text("Vender") }
    Lista(productos) { elegido = it }
}

@Composable
private fun Reporte() {
    val context = LocalContext.current
    var dinero by remember { mutableStateOf("") }
    var ventas by remember { mutableStateOf("") }
    // Both values arrive as strings and show empty until the callback runs.
    LaunchedEffect(Unit) { API.obtenerReporte(context) { d, v -> dinero = d; ventas = v } }
    Text("Total vendido: S/. $dinero")
    Text("Número de ventas: $ventas")
}

@Composable
private fun Campo(etiqueta: String, valor: String, cambiar: (String) -> Unit) {
    // The caller owns the text; each keystroke hands the full new value to cambiar.
    OutlinedTextField(valor, cambiar, Modifier.fillMaxWidth(), label = { Text(etiqueta) })
}

@Composable
private fun Lista(productos: List<Producto>, elegir: (Producto) -> Unit) {
    LazyColumn {
        // Two spaces separate the parts, e.g. "P1  Arroz  S/. 4.50  Stock: 10"; clickable comes
        // before padding, so the padded edge is clickable too.
        items(productos) { p ->
            Text("${p.codigo}  ${p.nombre}  S/. ${"%.2f".format(p.precio)}  Stock: ${p.stock}",
                Modifier.fillMaxWidth().clickable { elegir(p) }.padding(8.dp))
        }
    }
}
