package core

import com.torverix.popplayer.ScheduledRecordingService

/**
 * Held by the recording service in a field that nothing registers or posts; the stop at a
 * programme's end is the per-recording timer CompletionCallback posts.
 */
class TimeoutReceiver(service: ScheduledRecordingService, kind: Int)
