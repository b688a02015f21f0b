/*
 * Exception with a fixed Russian message: encryption failed because the peer's key isn't ready
 * yet, so retry later.
 */
package com.ixronex.oriko.ui.chats

class EncryptionUnavailableException : Exception(
    "Не удалось зашифровать сообщение — ключ собеседника ещё не готов. Попробуйте ещё раз чуть позже."
)
