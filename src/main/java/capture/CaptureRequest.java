package capture;

/**
 * A request for a depth capture, passed to DepthCapture.requestCapture. It carries no data yet:
 * DepthCapture does not act on requests.
 */
public final class CaptureRequest {
}
