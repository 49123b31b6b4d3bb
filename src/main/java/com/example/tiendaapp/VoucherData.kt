/*
 * Sale details that generarHTML fills into a single-line printed receipt.
 */
package com.example.tiendaapp

data class VoucherData(
        val producto: String,
        val cantidad: Int,
        val precioUnit: Double,
        val total: Double,
        val fecha: String
)
