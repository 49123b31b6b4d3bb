// Stand-in for the WebView's renderer, which Robolectric lacks (registered in robolectric.properties): a loaded
// page finishes as a renderer would, and createPrintDocumentAdapter gives an adapter that keeps the page's HTML.
package stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowWebViewRenderer : ShadowWebView() {
    @RealObject private lateinit var vista: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(vista, baseUrl ?: "about:blank") }
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = PaginaImprimible(lastLoadDataWithBaseURL.data)

    class PaginaImprimible(val html: String) : PrintDocumentAdapter() {
        // onLayout and onWrite do nothing and never call their callbacks, unlike a real WebView's
        // adapter, which lays out and writes the page; only html is kept.
        override fun onLayout(anterior: PrintAttributes?, nuevos: PrintAttributes?, cancelar: CancellationSignal?,
                              callback: LayoutResultCallback?, extras: Bundle?) {}
        override fun onWrite(paginas: Array<out PageRange>?, destino: ParcelFileDescriptor?, cancelar: CancellationSignal?,
                             callback: WriteResultCallback?) {}
    }
}
