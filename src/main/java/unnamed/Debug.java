/*
 * Static switches and helpers for diagnostic console output: assertTrue prints a marked message
 * when a condition fails, trace prints a prefixed line only while traceEnabled is set, and
 * actorAdded counts added actors and traces the running total.
 */
package unnamed;

public final class Debug {
	
	public static boolean traceEnabled = true;
	public static boolean assertsEnabled = true;
	public static boolean verboseLogging = false;
	public static boolean showCellMarkers = false;
	public static boolean debugOutput = false;
	public static int addedActorCount = 0;

	// ======================================================
	// Public methods
	// ======================================================
	public static void assertTrue(boolean condition, String failMsg) {
		try {
			// A failed condition with a null message prints nothing.
			if (!condition && failMsg != null) { 
				System.out.print(" !!! ASSERT: ");
				System.out.println(failMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public static void trace(String msg) {
		if (!traceEnabled) return;
		System.out.print("Trace > ");
		System.out.println(msg);
	}
	
	public static void actorAdded() {
		Debug.addedActorCount++;
		// The counter still increases when tracing is off.
		if (Debug.traceEnabled) {
			Debug.trace(" ++ _active_actors_count " + addedActorCount);
		}
	}

}
