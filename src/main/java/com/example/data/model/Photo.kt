package com.example.data.model

/**
 * A photo as the photo viewer takes it: its URL or server path (PhotoViewerSessionState.open).
 */
typealias Photo = String
