/*
 * Selects between the media and files tabs of the contact info screen.
 */
package com.ixronex.oriko.ui.chats

internal enum class ContactInfoTab { MEDIA, FILES }
