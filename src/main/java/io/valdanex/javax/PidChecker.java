package io.valdanex.javax;

public class PidChecker {

	// Ends the JVM with status 1 once process pid is gone, checking about once a second.
	public static void startCheck(int pid) {

		Thread thread = new Thread(() -> {
			while(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
			System.err.println("[VLX] Parent process " + pid + " is gone");
			System.exit(1);
		});
		thread.setDaemon(true);
		thread.start();
	}

}
