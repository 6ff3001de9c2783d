package com.zenronex.app.data

/** The registered account: its server user id and the bearer token for every later call. */
data class Account(val userId: String, val authToken: String)
