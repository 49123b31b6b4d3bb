/*
 * Product row exchanged with the backend: code, name, price, stock count.
 */
package com.example.tiendaapp

data class Producto(val codigo: String, val nombre: String, val precio: Double, val stock: Int)
