/*
 * Two choices: a followers list or a following list.
 */
package com.example.data.model

enum class FollowListMode {
    FOLLOWERS,
    FOLLOWING,
}
