/*
 * Draws the chat screen's top bar from state holders that the caller owns, so that every tap here
 * writes back into shared screen state rather than local state. A search flag chooses between a
 * search bar and the title header, and a one-pixel divider follows either one. Search callbacks
 * move an index within the current hit list. Header actions raise dialog flags, start voice or
 * video calls through startCall, or launch a mute update on the supplied coroutine scope. The
 * class is invoked like a composable, so it must be called from inside a composition.
 */
package com.zenronex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.ui.theme.ZenronexBorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top column of ChatScreen: either the in-chat search bar or the title header,
// followed by a hairline.
internal class ChatScreenTopBar(
    private val isGroup: Boolean,
    private val onBack: () -> Unit,
    private val context: Context,
    private val repo: ChatRepository,
    private val chatId: String,
    private val scope: CoroutineScope,
    private val callPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val searchMode: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchHits: MutableState<List<Long>>,
    private val searchIndex: MutableIntState,
    private val title: MutableState<String>,
    private val subtitle: MutableState<String>,
    private val muted: MutableState<Boolean>,
    private val contactAvatar: MutableState<String?>,
    private val showGroupInfo: MutableState<Boolean>,
    private val showSafetyNumber: MutableState<Boolean>,
    private val pendingCallVideo: MutableState<Boolean?>,
    private val headerMenu: MutableState<Boolean>,
    private val confirmClear: MutableState<Boolean>
) {
        /**
         * Callbacks that only touch state holders are remembered without keys, so they keep the
         * same identity across recompositions. Callbacks that capture repo, context, chatId, scope
         * or callPerms are keyed on those values and rebuilt when any of them changes.
         */
        @Composable
        operator fun invoke() {
            Column(
              Modifier,
              Arrangement.Top,
              Alignment.Start
            ) {
              // The divider below is outside this branch, so it is drawn in both modes.
              if (searchMode.value) {
                // onQueryChange only stores the text and leaves the hits and index alone. onPrev
                // stops at 0 and onNext stops at lastIndex, so with 3 hits the index stays within
                // 0 to 2. With no hits lastIndex is -1, so onNext never advances.
                SearchBar(
                  query = searchQuery.value,
                  onQueryChange =
                    remember {
                      { it: String ->
                        searchQuery.value = it
                      }
                    },
                  hitCount = searchHits.value.size,
                  hitIndex = searchIndex.intValue,
                  onPrev =
                    remember {
                      { if (searchIndex.intValue > 0) searchIndex.intValue = searchIndex.intValue - 1 }
                    },
                  onNext =
                    remember {
                      { if (searchIndex.intValue < searchHits.value.lastIndex) searchIndex.intValue = searchIndex.intValue + 1 }
                    },
                  onClose =
                    remember {
                      {
                        // Closing search also empties the query, so the next search starts blank.
                        searchMode.value = false
                        searchQuery.value = ""
                      }
                    },
                )
              } else {
                ChatHeader(
                  title = title.value,
                  subtitle = subtitle.value,
                  isGroup = isGroup,
                  muted = muted.value,
                  avatarPath = contactAvatar.value,
                  onBack = onBack,
                  onInfo =
                    remember(isGroup) {
                      {
                        // Info opens group details for groups and the safety-number dialog for
                        // one-to-one chats.
                        if (isGroup) {
                          showGroupInfo.value = true
                        } else {
                          showSafetyNumber.value = true
                        }
                      }
                    },
                  onVoiceCall =
                    remember(isGroup, repo, context, chatId, scope, callPerms) {
                      {
                        // The voice and video handlers are identical except for the final Boolean
                        // passed to startCall: false here, true in the video handler.
                        startCall(
                          callPerms,
                          pendingCallVideo,
                          context,
                          isGroup,
                          repo,
                          chatId,
                          scope,
                          false,
                        )
                      }
                    },
                  onVideoCall =
                    remember(isGroup, repo, context, chatId, scope, callPerms) {
                      {
                        startCall(
                          callPerms,
                          pendingCallVideo,
                          context,
                          isGroup,
                          repo,
                          chatId,
                          scope,
                          true,
                        )
                      }
                    },
                  menuExpanded = headerMenu.value,
                  onMenu =
                    remember {
                      { headerMenu.value = true }
                    },
                  onMenuDismiss =
                    remember {
                      { headerMenu.value = false }
                    },
                  onSearch =
                    remember {
                      {
                        // The menu flag is cleared before search mode replaces the header.
                        // Otherwise it would stay true, and the menu would reappear open when
                        // search closes.
                        headerMenu.value = false
                        searchMode.value = true
                      }
                    },
                  onToggleMute =
                    remember(scope, repo, chatId) {
                      {
                        // Both the menu flag and the current mute state are passed in, so the
                        // helper can close the menu and choose whether to mute or unmute.
                        muteChat(scope, headerMenu, muted, repo, chatId)
                      }
                    },
                  onClearHistory =
                    remember {
                      {
                        // This handler only asks for confirmation by raising confirmClear; nothing
                        // is deleted here.
                        headerMenu.value = false
                        confirmClear.value = true
                      }
                    },
                )
              }
              // A full-width 1dp line in the border colour.
              Box(
                Modifier
                  .fillMaxWidth()
                  .height(1.dp)
                  .background(ZenronexBorder)
              )
            }
        }

        // Closes the menu, then mutes until eight hours from now, or passes 0 when already muted.
        private fun muteChat(
          scope: CoroutineScope,
          headerMenu: MutableState<Boolean>,
          muted: MutableState<Boolean>,
          repo: ChatRepository,
          chatId: String
        ) {
          headerMenu.value = false
          // 28800000 ms is 8 × 60 × 60 × 1000. For example, if the clock reads 1,000,000 the value
          // becomes 29,800,000.
          val l = if (muted.value) 0L else System.currentTimeMillis() + 28800000L
          // The repository write runs in a coroutine on the given scope instead of inside the
          // click handler. muted is only read here and never flipped.
          scope.launch(block = ChatMuteBlock(repo, chatId, l))
        }
      }
