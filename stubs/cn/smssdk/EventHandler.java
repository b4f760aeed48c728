// Stand-in for the SMSSDK SMS verification SDK, which no registry serves: the receiver of its events.
package cn.smssdk;

public abstract class EventHandler {
	/** event 2 = get code, 3 = submit code; result -1 = complete, 0 = error (data is then a Throwable). */
	public abstract void afterEvent(int event, int result, Object data);
}
