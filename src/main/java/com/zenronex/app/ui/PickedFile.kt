package com.zenronex.app.ui

/** A file picked and read into memory. */
class PickedFile(val bytes: ByteArray, val mime: String, val name: String)
