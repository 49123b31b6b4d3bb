/*
 * Turns a VoucherData into a one-line HTML sales receipt and sends it to the Android print
 * framework, whose dialog offers printers or PDF output. generarVoucherPDF builds an off-screen
 * WebView, parks it in the companion field and loads the markup from generarHTML. When the page
 * finishes, crearTrabajoImpresion creates a print adapter from that WebView, starts an A4 job and
 * clears the field. Printing therefore happens asynchronously after loading, not inside
 * generarVoucherPDF itself.
 */
package com.example.tiendaapp

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient

class PDFManager(private val context: Context) {

    /**
     * The companion keeps the WebView until it is handed to printing, so it is not collected while
     * its HTML loads; printing starts from onPageFinished.
     */
    fun generarVoucherPDF(datos: VoucherData) {
        // WebView must be used on the main thread, so generarVoucherPDF has to be called from it.
        val webView = WebView(context)
        cargando = webView

        // The client is attached before loading starts; otherwise onPageFinished could fire with
        // no listener and no print job would start.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Cuando el HTML carga, mandamos a imprimir
                crearTrabajoImpresion(view)
            }
        }

        // Generamos el HTML bonito
        val htmlContent = generarHTML(datos)
        // A null base URL works because the page pulls in no external files; declaring UTF-8 keeps
        // accented text such as Electrónico intact.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
    }

    /**
     * Only the product name is HTML-escaped, so a name like A&B prints literally; fecha and
     * cantidad go in as they are. String.format uses the default locale, so a total of 7.5 shows
     * as S/. 7.50, or 7,50 where a comma is the decimal separator. Subtotal and total show the
     * same figure because the receipt has a single line.
     */
    private fun generarHTML(datos: VoucherData): String {
        // Usamos trimIndent para que no se generen espacios extra
        return """
            <html>
            <head>
                <style>
                    body { 
                        font-family: 'Helvetica', 'Arial', sans-serif; 
                        padding: 20px; 
                        color: #333; 
                    }
                    .container {
                        max-width: 400px;
                        margin: 0 auto;
                        border: 1px solid #eee;
                        padding: 20px;
                        background-color: #fff;
                    }
                    .header { 
                        text-align: center; 
                        margin-bottom: 20px; 
                    }
                    .logo-text {
                        font-size: 24px;
                        font-weight: bold;
                        color: #006C4C; /* Color Verde de tu App */
                        text-transform: uppercase;
                        letter-spacing: 2px;
                    }
                    .subtitle {
                        font-size: 12px;
                        color: #666;
                        margin-top: 5px;
                    }
                    .divider {
                        border-top: 2px dashed #006C4C;
                        margin: 20px 0;
                        opacity: 0.5;
                    }
                    .info-row {
                        display: flex;
                        justify-content: space-between;
                        font-size: 14px;
                        margin-bottom: 8px;
                    }
                    .label {
                        font-weight: bold;
                        color: #555;
                    }
                    .table {
                        width: 100%;
                        border-collapse: collapse;
                        margin-top: 15px;
                    }
                    .table th {
                        text-align: left;
                        font-size: 12px;
                        color: #006C4C;
                        border-bottom: 1px solid #ccc;
                        padding-bottom: 5px;
                    }
                    .table td {
                        padding: 8px 0;
                        font-size: 14px;
                        border-bottom: 1px solid #f0f0f0;
                    }
                    .total-box {
                        margin-top: 20px;
                        text-align: right;
                        background-color: #f9f9f9;
                        padding: 10px;
                        border-radius: 5px;
                    }
                    .total-label {
                        font-size: 12px;
                        color: #666;
                    }
                    .total-amount {
                        font-size: 24px;
                        font-weight: bold;
                        color: #006C4C;
                    }
                    .footer {
                        margin-top: 40px;
                        text-align: center;
                        font-size: 10px;
                        color: #999;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="header">
                        <div class="logo-text">MINIMARKET CENTRAL</div>
                        <div class="subtitle">Comprobante de Venta Electrónico</div>
                        <div class="subtitle">Fecha: ${datos.fecha}</div>
                    </div>

                    <div class="divider"></div>

                    <div class="info-row">
                        <span class="label">Cliente:</span>
                        <span>General</span>
                    </div>

                    <table class="table">
                        <thead>
                            <tr>
                                <th width="50%">PRODUCTO</th>
                                <th width="20%" style="text-align:center">CANT</th>
                                <th width="30%" style="text-align:right">SUBTOTAL</th>
                            </tr>
                        </thead>
                        <tbody>
                            <tr>
                                <td>${TextUtils.htmlEncode(datos.producto)}</td>
                                <td style="text-align:center">${datos.cantidad}</td>
                                <td style="text-align:right">S/. ${String.format("%.2f", datos.total)}</td>
                            </tr>
                        </tbody>
                    </table>

                    <div class="total-box">
                        <div class="total-label">IMPORTE TOTAL</div>
                        <div class="total-amount">S/. ${String.format("%.2f", datos.total)}</div>
                    </div>

                    <div class="footer">
                        Gracias por su preferencia<br>
                        Conserve este voucher para cualquier reclamo.
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent()
    }

    private fun crearTrabajoImpresion(webView: WebView) {
        // as? yields null when no print service is available; the print call is then skipped, but
        // the WebView is still released.
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager

        // The millisecond timestamp keeps successive job names distinct.
        val jobName = "Voucher_Tienda_${System.currentTimeMillis()}"
        val printAdapter = webView.createPrintDocumentAdapter(jobName)

        // Configurar tamaño de papel A4
        val builder = PrintAttributes.Builder()
        // Only the paper size is preset; the remaining attributes are chosen in the system print
        // dialog.
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)

        // Lanzar el diálogo de impresión
        printManager?.print(jobName, printAdapter, builder.build())
        // Released once the adapter has been handed to PrintManager, so the next voucher starts
        // with an empty slot.
        cargando = null
    }

    /**
     * One slot shared by every PDFManager instance; a second voucher started before the first page
     * finishes overwrites the reference to the first WebView.
     */
    private companion object {
        var cargando: WebView? = null
    }
}
