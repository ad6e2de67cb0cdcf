/*
 * Seeding helpers that write posts and text stories straight into the StubBackend's state, holding
 * its lock as its request handling does, and return the new ids.
 */
package com.example.testing

import com.example.stub.Post
import com.example.stub.StubBackend
import com.example.stub.Story
import java.util.Base64

/** A 1×1 PNG, for seeded media and for photos the tests "pick". */
val TINY_PNG: ByteArray = Base64.getDecoder()
    .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

/** Puts a post with `photos` images straight into the stand-in's state (the API takes only uploads). */
fun StubBackend.seedPost(authorId: Long, caption: String, photos: Int = 1): Long = synchronized(this) {
    val media = List(photos) { storeMedia("posts", "image/png", TINY_PNG) to "image" }
    Post(world.nextId(), authorId, caption, "college", media, now()).also { world.posts[it.id] = it }.id
}

/** Puts a text story of the user straight into the stand-in's state. */
fun StubBackend.seedTextStory(userId: Long, text: String): Long = synchronized(this) {
    // Expiry is now plus 24 × 3 600 000 ms on the stub's shifted clock, so advanceClock(86_400)
    // takes the story past its expiresAt.
    Story(world.nextId(), userId, "text", "college", text, "gradient_ocean", null, now(), now() + 24 * 3600_000L)
        .also { world.stories[it.id] = it }.id
}
