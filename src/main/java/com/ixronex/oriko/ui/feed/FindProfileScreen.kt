/*
 * Searches users with a public profile as the user types. Each query change restarts a
 * LaunchedEffect that waits 300 ms, calls usersApi.search through apiCall and stores the list in
 * results. results drives the body: null shows the minimum-length hint, an empty list shows the
 * nothing-found message, and a non-empty list shows one row per user. Tapping a row passes that
 * user's username to onOpenProfile.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.ui.common.EmptyState
import com.ixronex.oriko.ui.theme.Spacing
import kotlinx.coroutines.delay

/** Finds people with a public profile by name or username; a tap opens the profile. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindProfileScreen(onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserDto>?>(null) }
    // Keying on query cancels the previous run, delay included, on every keystroke. So only a 300
    // ms pause sends a request: typing "ann" quickly issues one search, for "ann".
    LaunchedEffect(query) {
        val trimmed = query.trim()
        // Fewer than 2 characters after trimming clears the results so the hint shows; for
        // example, " a " trims to "a".
        if (trimmed.length < 2) {
            results = null
            return@LaunchedEffect
        }
        delay(300)
        // On failure the previous value stays, whether a list or null.
        results = try {
            apiCall { ServiceLocator.usersApi.search(trimmed, hasPublicProfile = true) }.users
        } catch (_: Exception) {
            results
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.feed_find_profile_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(stringResource(R.string.share_post_search_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            )
            val found = results
            when {
                found == null -> EmptyState(
                    stringResource(R.string.feed_min_chars_hint),
                    modifier = Modifier.fillMaxWidth().padding(Spacing.xl),
                )
                found.isEmpty() -> EmptyState(
                    stringResource(R.string.feed_no_one_found),
                    modifier = Modifier.fillMaxWidth().padding(Spacing.xl),
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keyed by user id. A user without a username gets no click handler, since
                    // profiles are opened by username.
                    items(found, key = { it.id }) { user ->
                        UserRow(
                            title = displayName(user.displayName, user.username),
                            handle = user.username,
                            avatarUrl = user.avatarUrl,
                            onClick = user.username?.let { name -> { onOpenProfile(name) } },
                        )
                    }
                }
            }
        }
    }
}
