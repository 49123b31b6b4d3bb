// Stand-in for the print service, which Robolectric lacks (registered in robolectric.properties): print() records
// each job in trabajos instead of opening the system print dialog.
package stubs

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {
    data class Trabajo(val nombre: String, val adaptador: PrintDocumentAdapter, val atributos: PrintAttributes)

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes): PrintJob? {
        trabajos.add(Trabajo(printJobName, documentAdapter, attributes))
        /**
         * Always null, unlike Android, which returns the created job on success.
         */
        return null
    }

    companion object {
        val trabajos = mutableListOf<Trabajo>()
    }
}
