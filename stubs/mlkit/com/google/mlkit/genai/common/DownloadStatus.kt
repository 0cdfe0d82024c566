// Stand-in for Google's ML Kit GenAI library (no registry serves it), for running FitXO under Robolectric.
package com.google.mlkit.genai.common

sealed class DownloadStatus {
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val e: GenAiException) : DownloadStatus()
}
