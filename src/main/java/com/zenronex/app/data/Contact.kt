package com.zenronex.app.data

data class Contact(val userId: String, val name: String)
