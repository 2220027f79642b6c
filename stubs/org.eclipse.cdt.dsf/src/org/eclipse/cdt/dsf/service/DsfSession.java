// Stand-in for CDT DSF's DsfSession: a debug session with one executor thread, the registry of
// running sessions, and the dispatch of service events to the session's listeners.
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Filter;

public class DsfSession {
	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}

	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static final AtomicInteger lastSessionId = new AtomicInteger();
	private static final Map<String, DsfSession> sessions = new ConcurrentHashMap<>();
	private static final List<SessionStartedListener> startedListeners = new CopyOnWriteArrayList<>();
	private static final List<SessionEndedListener> endedListeners = new CopyOnWriteArrayList<>();

	private final String id;
	private final ExecutorService executor;
	private final List<Object> serviceEventListeners = new CopyOnWriteArrayList<>();

	private DsfSession(String id) {
		this.id = id;
		executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "DSF session " + id)); //$NON-NLS-1$
	}

	/**
	 * DSF's startSession takes an executor and an owner id from the caller; this stub takes
	 * neither and makes its own single-thread executor.
	 */
	public static DsfSession startSession() {
		DsfSession session = new DsfSession(Integer.toString(lastSessionId.incrementAndGet()));
		sessions.put(session.id, session);
		startedListeners.forEach(listener -> listener.sessionStarted(session));
		return session;
	}

	/** Tells the listeners, then lets the executor finish what it has queued and stop. */
	public static void endSession(DsfSession session) {
		if (sessions.remove(session.id) != null) {
			endedListeners.forEach(listener -> listener.sessionEnded(session));
			session.executor.shutdown();
		}
	}

	public static DsfSession getSession(String sessionId) {
		return sessions.get(sessionId);
	}

	public static void addSessionStartedListener(SessionStartedListener listener) {
		startedListeners.add(listener);
	}

	public static void removeSessionStartedListener(SessionStartedListener listener) {
		startedListeners.remove(listener);
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		endedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		endedListeners.remove(listener);
	}

	public String getId() {
		return id;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	/** The filter is not applied: every listener gets every event its handlers take. */
	public void addServiceEventListener(Object listener, Filter filter) {
		serviceEventListeners.add(listener);
	}

	public void removeServiceEventListener(Object listener) {
		serviceEventListeners.remove(listener);
	}

	/**
	 * On the executor, calls each listener method marked {@link DsfServiceEventHandler} whose one
	 * parameter takes the event. A failing handler is logged and the others still run.
	 */
	public void dispatchEvent(Object event) {
		// DSF's dispatchEvent also takes the sending service's properties, which listener filters
		// are matched against; this stub takes only the event.
		executor.execute(() -> {
			for (Object listener : serviceEventListeners) {
				for (Method method : listener.getClass().getMethods()) {
					if (method.isAnnotationPresent(DsfServiceEventHandler.class) && method.getParameterCount() == 1
							&& method.getParameterTypes()[0].isInstance(event)) {
						try {
							method.invoke(listener, event);
						} catch (ReflectiveOperationException e) {
							Platform.getLog(DsfSession.class).log(Status.error("Service event handler failed", e)); //$NON-NLS-1$
						}
					}
				}
			}
		});
	}
}
