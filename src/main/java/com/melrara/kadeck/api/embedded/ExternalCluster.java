/*
 * Runs a local ZooKeeper and Kafka as child processes of this JVM, driven by the public static
 * methods startCluster, stopCluster and status, which all synchronize on one lock. startCluster
 * stops leftovers, wipes the storage directories and logs, points the config files at the
 * installation, then launches ZooKeeper and, only if it stays up, Kafka. stopCluster runs the stop
 * commands Kafka first and deletes the cluster files only when both report success. The root path,
 * log files and the two Process handles are static, so every call shares and overwrites them. Each
 * step reports back through a ProcessResponse.
 */
package com.melrara.kadeck.api.embedded;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts and stops a local ZooKeeper and Kafka from the installation at rootPath. All paths, log
 * files and process handles are static and are set by startCluster, so they describe the last
 * cluster started (before any start, stopCluster sets the paths from the stored root path).
 */
public class ExternalCluster {

	private static final Logger log = LogManager.getLogger(ExternalCluster.class);
	/**
	 * The four log files are null until startCluster, or stopCluster with a stored root path,
	 * assigns them; the stop helpers redirect into them, so they must be set first.
	 */
	private static File LOG_ZOOKEEPER_STOP;
	private static File LOG_KAFKA_STOP;
	private static File LOG_ZOOKEEPER;
	private static File LOG_KAFKA;
	/**
	 * Handles of the children launched by startKafka and startZookeeper; the stop methods null
	 * them and status reads them.
	 */
	private static Process kafka;
	private static Process zookeeper;
	/**
	 * Root of the Kafka installation; every path below is built by appending to it.
	 */
	private static String rootPath;

	private static final int SHUTTING_DOWN = 7;
	private static final int STARTING_UP = 8;

	private static boolean startingUp = false;
	private static boolean shuttingDown = false;

	/**
	 * Shared monitor for startCluster, stopCluster and status, so a status query never sees a
	 * half-finished start or stop.
	 */
	private static final Object lock = new Object();
	


	/**
	 * Outcome of one start or stop step: successCode is one of the constants below and message is
	 * text for the user.
	 */
	public static class ProcessResponse {
		public static final int SUCCESS = 0;
		public static final int ZOOKEEPER_FAILURE = 1;
		public static final int KAFKA_FAILURE = 2;
		public static final int SHUTDOWN_ZOOKEEPER_FAILURE = 3;
		public static final int SHUTDOWN_KAFKA_FAILURE = 4;
		public static final int FAILURE = 5;
		public static final int SUCCESS_SHUTDOWN = 6;
		public final String message;
		public final int successCode;

		/**
		 * Adds both fields to the caller's builder and builds it, so the builder is consumed.
		 */
		public JsonObject toJson(JsonObjectBuilder objectBuilder) {
			return objectBuilder.add("successCode", this.successCode).add("message", this.message).build();
		}

		public ProcessResponse(String message, int successCode) {
			this.message = message;
			this.successCode = successCode;
		}

	}
	
	

	public static ProcessResponse startCluster(String rootPath) {
		synchronized (lock) {
			try {

				startingUp = true;

				// Set before any helper runs, because the helpers read the static root path and
				// log files, not their own arguments.
				ExternalCluster.rootPath = rootPath;

				// Files for installation log
				ExternalCluster.LOG_ZOOKEEPER_STOP = new File(rootPath + "/stopZookeeper.log");
				ExternalCluster.LOG_KAFKA_STOP = new File(rootPath + "/stopKafka.log");
				ExternalCluster.LOG_ZOOKEEPER = new File(rootPath + "/zookeeper.out");
				ExternalCluster.LOG_KAFKA = new File(rootPath + "/kafka.out");
				
				// try to stop processes that may still be running
				stopKafka();
				stopZookeeper();
				
				
				
				// delete directories from already running process
				deleteClusterFiles();
				writeConfigFiles();

				// delete directories again before starting
				deleteClusterFiles();

				// start zookeeper -> on success start kafka
				ProcessResponse zookeeperResponse = startZookeeper();
				// ZooKeeper failed, so Kafka was never started and there is nothing to roll back.
				if (zookeeperResponse.successCode != ProcessResponse.SUCCESS) {
					
					return zookeeperResponse;
				}

				ProcessResponse kafkaResponse = startKafka();
				if (kafkaResponse.successCode != ProcessResponse.SUCCESS) {
					// Kafka failed after ZooKeeper came up; ZooKeeper is stopped so no half
					// cluster stays running, and that stop's own result is discarded.
					stopZookeeper();
					return kafkaResponse;
				}

				return new ProcessResponse("Cluster started. All processes are up and running.",
						ProcessResponse.SUCCESS);
			} finally {
				// Runs on every return and on exceptions, so the flag never stays set after the
				// call.
				startingUp = false;
			}
		}
	}

	/**
	 * Recursively removes the Kafka and ZooKeeper storage directories under the root path, then
	 * the four log files; each file is checked for null and existence before deleting.
	 */
	private static void deleteClusterFiles() {
		// delete for storages
		deleteFiles(new File(rootPath + "/kafka-logs"));
		deleteFiles(new File(rootPath + "/zookeeper"));

		// delete log files for installation
		if (LOG_KAFKA != null && LOG_KAFKA.exists()) {
			LOG_KAFKA.delete();
		}

		if (LOG_ZOOKEEPER != null && LOG_ZOOKEEPER.exists()) {
			LOG_ZOOKEEPER.delete();
		}

		if (LOG_KAFKA_STOP != null && LOG_KAFKA_STOP.exists()) {
			LOG_KAFKA_STOP.delete();
		}

		if (LOG_ZOOKEEPER_STOP != null && LOG_ZOOKEEPER_STOP.exists()) {
			LOG_ZOOKEEPER_STOP.delete();
		}
	}

	/*
	 * Changes already existing Zookeeper and Kafka config files by modifying end of file to set correct storage location
	 */
	private static void writeConfigFiles() {
		// change zookeeper dataDir - append the line unless a line already ends with it
		File zooCfg = new File(rootPath + "/config/zookeeper.properties");
		// A missing or read-only config is skipped without notice, leaving its storage location
		// unchanged.
		if (zooCfg.exists() && zooCfg.canWrite()) {
			// The leading newline puts the appended setting on its own line; backslashes become
			// slashes so a Windows path like C:\k\zookeeper is written as C:/k/zookeeper, since
			// backslash is an escape in properties files.
			String configLine = "\ndataDir=" + new File(rootPath + "/zookeeper").getPath().replace("\\", "/");
			boolean hasDataDir = false;
			
			try (FileReader fr = new FileReader(zooCfg); BufferedReader br = new BufferedReader(fr)) {
				// The match uses configLine from index 2, dropping the newline and the key's first
				// letter, so for root /opt/k any line ending in "ataDir=/opt/k/zookeeper" counts
				// as already present.
				hasDataDir = br.lines().anyMatch(s -> s.endsWith(configLine.substring(2)));
			} catch (IOException e) {
				// A read failure leaves hasDataDir false, so the line is appended anyway.
				e.printStackTrace();
			}
			
			if (!hasDataDir) {
				// FileWriter opened with append true, so existing settings stay and the new line
				// goes at the end.
				try (FileWriter fr = new FileWriter(zooCfg, true); BufferedWriter br = new BufferedWriter(fr)) {
					br.write(configLine);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// change kafka log.dirs - append the line unless a line already ends with it
		File kafkaCfg = new File(rootPath + "/config/server.properties");
		if (kafkaCfg.exists() && kafkaCfg.canWrite()) {
			String configLine = "\nlog.dirs=" + new File(rootPath + "/kafka-logs").getPath().replace("\\", "/");
			boolean hasDataDir = false;
			
			try (FileReader fr = new FileReader(kafkaCfg); BufferedReader br = new BufferedReader(fr)) {
				// Same check as for ZooKeeper: for root /opt/k a line ending in
				// "og.dirs=/opt/k/kafka-logs" counts as already present.
				hasDataDir = br.lines().anyMatch(s -> s.endsWith(configLine.substring(2)));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (!hasDataDir) {
				try (FileWriter fr = new FileWriter(kafkaCfg, true); BufferedWriter br = new BufferedWriter(fr)) {
					br.write(configLine);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Kafka is stopped before ZooKeeper, with the installation of the last start, or the one at
	 * storedRootPath when nothing was started in this process. The result is SUCCESS_SHUTDOWN only
	 * if both stops succeed. If only one succeeds, the other's response is returned. If neither
	 * succeeds, the result is FAILURE with both messages.
	 */
	public static ProcessResponse stopCluster(String storedRootPath) {
		synchronized (lock) {
			try {
				shuttingDown = true;

				// Before any start in this process the paths come from the stored root path.
				if (rootPath == null && storedRootPath != null) {
					rootPath = storedRootPath;
					LOG_ZOOKEEPER_STOP = new File(rootPath + "/stopZookeeper.log");
					LOG_KAFKA_STOP = new File(rootPath + "/stopKafka.log");
					LOG_ZOOKEEPER = new File(rootPath + "/zookeeper.out");
					LOG_KAFKA = new File(rootPath + "/kafka.out");
				}

				// Both stops always run, Kafka first, whatever the first one returns.
				ProcessResponse kafkaResponse = stopKafka();
				ProcessResponse zookeeperResponse = stopZookeeper();

				// return success
				if (kafkaResponse.successCode == ProcessResponse.SUCCESS_SHUTDOWN
						|| zookeeperResponse.successCode == ProcessResponse.SUCCESS_SHUTDOWN) {

					// check double success (Kafka and Zookeeper stopped -> delete all cluster files)
					if (kafkaResponse.successCode != ProcessResponse.SUCCESS_SHUTDOWN) {
						return kafkaResponse;
					} else if (zookeeperResponse.successCode != ProcessResponse.SUCCESS_SHUTDOWN) {
						return zookeeperResponse;
					} else {
						// The cluster files are removed only here, when both processes reported
						// SUCCESS_SHUTDOWN; an interrupt during the pause is swallowed and
						// deletion goes ahead.
						try {
							// short pause before deleting the cluster files
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						deleteClusterFiles();
						return new ProcessResponse("Cluster stopped. All processes are stopped.",
								ProcessResponse.SUCCESS_SHUTDOWN);
					}

				}

				// return failed
				return new ProcessResponse(
						String.format(
								"Could not stop Zookeeper and Kafka processes - all processes may be still running. Kafka: \"%s\" Zookeeper: \"%s\" ",
								kafkaResponse.message, zookeeperResponse.message),
						ProcessResponse.FAILURE);
			} finally {
				shuttingDown = false;
			}
		}
	}

	

	/**
	 * Reads the RuntimeMXBean name, e.g. "12345@host" gives index 5 and returns "12345"; any other
	 * form returns the caller's fallback.
	 */
	private static String getProcessId(final String fallback) {
		// Note: may fail in some JVM implementations
		// therefore fallback has to be provided

		// something like '<pid>@<hostname>', at least in SUN / Oracle JVMs
		final String proc = ManagementFactory.getRuntimeMXBean().getName();
		final int index = proc.indexOf('@');

		// Index 0 means nothing before '@' and -1 means no '@', both yielding the fallback.
		if (index < 1) {
			// part before '@' empty (index = 0) / '@' not found (index = -1)
			return fallback;
		}

		try {
			// Parsing and reformatting ensures only a number is returned; "abc@host" throws
			// NumberFormatException and falls through to the fallback.
			return Long.toString(Long.parseLong(proc.substring(0, index)));
		} catch (NumberFormatException e) {
			// ignore
		}
		return fallback;
	}

	/**
	 * The stop command is launched but not waited on; success is judged only by whether the owned
	 * ZooKeeper handle exits in time.
	 */
	private static ProcessResponse stopZookeeper() {
		ProcessBuilder pb;
		if (isWindows())
			pb = zookeeperStopWindowsProcess(rootPath);
		else
			pb = zookeeperStopShellProcess(rootPath);
		
		pb.redirectErrorStream(true);
		// Appending keeps output of repeated stops in one log until deleteClusterFiles removes it.
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(LOG_ZOOKEEPER_STOP));

		// execute stop command
		try {
			pb.start();
			// With a live handle it waits up to 4 seconds for exit; with no handle, e.g. a
			// ZooKeeper from another run, it just sleeps 2 seconds and reports success.
			if (zookeeper != null && zookeeper.isAlive())
				zookeeper.waitFor(4L, TimeUnit.SECONDS);
			else
				// do not wait longer than 2 seconds
				Thread.sleep(2000);
			// A process still alive after the wait keeps its handle, so status() and a later stop
			// still see it.
			if (zookeeper != null && zookeeper.isAlive()) {
				log.error("Could not stop Zookeeper.");
				return new ProcessResponse(String.format("Could not stop Zookeeper - the process may be still running. For more details see %s",
						new File(rootPath + "/zookeeper.out")), ProcessResponse.SHUTDOWN_ZOOKEEPER_FAILURE);
			}
			// Cleared only once the process is gone, so status then treats ZooKeeper as stopped.
			zookeeper = null;
			log.info("Zookeeper is stopped.");

		} catch (Throwable e) {
			// Catches everything, including an interrupt during the wait, and reports it as
			// SHUTDOWN_ZOOKEEPER_FAILURE.
			log.error("Fatal error while stopping Zookeeper", e);
			return new ProcessResponse(String.format(
					"Could not stop Zookeeper - the process may be still running. For more details see %s. Exception thrown is %s",
					new File(rootPath + "/zookeeper.out"), e.getMessage()), ProcessResponse.SHUTDOWN_ZOOKEEPER_FAILURE);
		}
		return new ProcessResponse("Zookeeper successfully stopped.", ProcessResponse.SUCCESS_SHUTDOWN);
	}

	private static ProcessBuilder zookeeperStopShellProcess(String rootPath) {
		return new ProcessBuilder(new File(rootPath + "/bin/zookeeper-server-stop.sh").getPath());
	}

	private static ProcessBuilder zookeeperStopWindowsProcess(String rootPath) {
		// Windows has no usable stop script here, so wmic deletes every process whose command line
		// contains zookeeper, excluding ones mentioning kadeck and wmic itself; it matches by
		// command line, not by the owned handle.
		return new ProcessBuilder("wmic", "process", "where",
				"\"commandline like '%zookeeper%' and not commandline like '%kadeck%'  and not name like 'wmic.exe'\"",
				"delete");
	}

	/**
	 * Unlike stopZookeeper, it waits up to 4 seconds on a live handle and then always sleeps
	 * another 2 seconds before checking.
	 */
	private static ProcessResponse stopKafka() {
		ProcessBuilder pb;
		if (isWindows())
			pb = kafkaStopWindowsProcess(rootPath);
		else
			pb = kafkaStopShellProcess(rootPath);

		// execute stop script
		try {
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(LOG_KAFKA_STOP));
			pb.start();
			// wait a defined time to give Kafka process enough time to stop
			if (kafka != null) {
				kafka.waitFor(4L, TimeUnit.SECONDS);
			}
			// give some time for stopping
			Thread.sleep(2000);
			// check if kafka is still running
			if (kafka != null && kafka.isAlive()) {
				// The handle is dropped even though the process is still alive, so status and
				// later stops no longer track it.
				kafka = null;
				log.error("Could not stop Kafka.");
				return new ProcessResponse(
						String.format("Could not stop Kafka - the process may be still running. For more details see %s",
								new File(rootPath + "/kafka.out")),
						ProcessResponse.SHUTDOWN_KAFKA_FAILURE);
			} else {
				kafka = null;
			}
			log.info("Kafka is stopped.");
		} catch (Throwable e) {

			log.error("Fatal error while stopping Kafka", e);
			return new ProcessResponse(
					String.format(
							"Could not stop Kafka - the process may be still running. For more details see %s. Exception thrown is %s",
							new File(rootPath + "/kafka.out"), e.getMessage()),
					ProcessResponse.SHUTDOWN_KAFKA_FAILURE);
		}
		return new ProcessResponse("Kafka successfully stopped.", ProcessResponse.SUCCESS_SHUTDOWN);
	}

	
	private static ProcessBuilder kafkaStopShellProcess(String rootPath) {
		return new ProcessBuilder(new File(rootPath + "/bin/kafka-server-stop.sh").getPath());
	}

	private static ProcessBuilder kafkaStopWindowsProcess(String rootPath) {
		// On Windows the installation's batch stop script is run through powershell.
		return new ProcessBuilder("powershell", new File(rootPath + "/bin/windows/kafka-server-stop.bat").getPath());
	}

	/**
	 * Launches ZooKeeper with output going to zookeeper.out and counts it as started only if it is
	 * still alive after 4 seconds.
	 */
	private static ProcessResponse startZookeeper() {
		// zookeeper process
		ProcessBuilder pb;
		if (isWindows())
			pb = zookeeperStartWindowsProcess(rootPath);
		else
			pb = zookeeperStartShellProcess(rootPath);
		

		log.debug("Executing {}", pb.command().toString());

		pb.redirectErrorStream(true);
		// Redirecting to a File truncates it, so zookeeper.out holds only the latest start.
		pb.redirectOutput(LOG_ZOOKEEPER);

		try {
			zookeeper = pb.start();
			// waitFor returns true when the process exited within 4 seconds, so true means
			// ZooKeeper died early, even with exit code 0.
			boolean isCrashed = zookeeper.waitFor(4L, TimeUnit.SECONDS);
			// check if zookeeper is running
			if (isCrashed || !zookeeper.isAlive()) {
				log.error("Could not start Zookeeper.");
				return new ProcessResponse(String.format(
						"Could not start Zookeeper - the process is not running. For more details see %s",
						new File(rootPath + "/zookeeper.out")), ProcessResponse.ZOOKEEPER_FAILURE);
			}
			log.info("Zookeeper is running.");

		} catch (Throwable e) {

			log.error("Fatal error during start of Zookeeper", e);
			return new ProcessResponse(String.format(
					"Could not start Zookeeper - the process is not running. For more details see %s. Exception thrown is %s",
					new File(rootPath + "/zookeeper.out"), e.getMessage()), ProcessResponse.ZOOKEEPER_FAILURE);
		}

		return new ProcessResponse("Zookeeper successfully started.", ProcessResponse.SUCCESS);
	}

	
	/**
	 * The shell start script gets the ZooKeeper config path as its only argument.
	 */
	private static ProcessBuilder zookeeperStartShellProcess(String rootPath) {
		return new ProcessBuilder(new File(rootPath + "/bin/zookeeper-server-start.sh").getPath(),
				new File(rootPath + "/config/zookeeper.properties").getPath());
	}

	/**
	 * Builds a direct java launch instead of a script: JVM options, log directory, classpath, main
	 * class, then the config file.
	 */
	private static ProcessBuilder zookeeperStartWindowsProcess(String rootPath) {
		ProcessBuilder processBuilder = new ProcessBuilder();
		String javaCommand = "java";
		// Every file in libs, as absolute paths joined with ';', the Windows classpath separator.
		String classpath = Arrays.stream(new File(rootPath + "/libs").listFiles()).map(f -> f.getAbsolutePath())
				.collect(Collectors.joining(";"));
		String arguments_1 = "-Xmx512M -Xms512M -server -XX:+UseG1GC -XX:MaxGCPauseMillis=20 -XX:InitiatingHeapOccupancyPercent=35 -XX:+ExplicitGCInvokesConcurrent -Djava.awt.headless=true -Dcom.sun.management.jmxremote -Dcom.sun.management.jmxremote.authenticate=false "
				+ " -Dcom.sun.management.jmxremote.ssl=false";
		String logdir = "-Dkafka.logs.dir=\"" + new File(rootPath + "/logs").getAbsolutePath() + "\"";
		String argument_class = "org.apache.zookeeper.server.quorum.QuorumPeerMain";
		String argument_last = new File(rootPath + "/config/zookeeper.properties").getAbsolutePath();

		// command() returns the builder's own list, so these adds build the command in place.
		processBuilder.command().add(javaCommand);
		processBuilder.command().addAll(Arrays.asList(arguments_1.split(" ")));
		processBuilder.command().add(logdir);
		processBuilder.command().add("-cp");
		processBuilder.command().add(classpath);
		processBuilder.command().add(argument_class);
		processBuilder.command().add(argument_last);
		log.info(processBuilder.command().toString());
		return processBuilder;

	}

	
	/**
	 * Same 4-second liveness check as startZookeeper; startCluster calls it only after ZooKeeper
	 * survived.
	 */
	private static ProcessResponse startKafka() {
		ProcessBuilder pb;
		if (isWindows())
			pb = kafkaStartWindowsProcess(rootPath);
		else
			pb = kafkaStartShellProcess(rootPath);

		log.debug("Executing {}", pb.command().toString());
		pb.redirectErrorStream(true);
		// Truncates kafka.out, so it holds only the latest start's output.
		pb.redirectOutput(LOG_KAFKA);
		try {
			kafka = pb.start();
			boolean isCrashed = kafka.waitFor(4L, TimeUnit.SECONDS);
			// check if kafka is running
			if (isCrashed || !kafka.isAlive()) {
				log.error("Could not start Kafka.");
				return new ProcessResponse(
						String.format("Could not start Kafka - the process is not running. For more details see %s",
								new File(rootPath + "/kafka.out")),
						ProcessResponse.KAFKA_FAILURE);
			}
			log.info("Kafka is running.");

		} catch (Throwable e) {

			log.error("Fatal error during start of Kafka", e);
			return new ProcessResponse(
					String.format(
							"Could not start Kafka - the process is not running. For more details see %s. Exception thrown is %s",
							new File(rootPath + "/kafka.out"), e.getMessage()),
					ProcessResponse.KAFKA_FAILURE);
		}

		return new ProcessResponse("Kafka successfully started.", ProcessResponse.SUCCESS);
	}
	
	/**
	 * The shell start script gets the broker config path as its only argument.
	 */
	private static ProcessBuilder kafkaStartShellProcess(String rootPath) {
		return new ProcessBuilder(new File(rootPath + "/bin/kafka-server-start.sh").getPath(),
				new File(rootPath + "/config/server.properties").getPath());
	}

	/**
	 * Same layout as the ZooKeeper Windows launch, with a 1G heap and kafka.Kafka as main class.
	 */
	private static ProcessBuilder kafkaStartWindowsProcess(String rootPath) {
		ProcessBuilder processBuilder = new ProcessBuilder();
		String javaCommand = "java";
		String classpath = Arrays.stream(new File(rootPath + "/libs").listFiles()).map(f -> f.getAbsolutePath())
				.collect(Collectors.joining(";"));
		String arguments_1 = "-Xmx1G -Xms1G -server -XX:+UseG1GC -XX:MaxGCPauseMillis=20 -XX:InitiatingHeapOccupancyPercent=35 -XX:+ExplicitGCInvokesConcurrent -Djava.awt.headless=true -Dcom.sun.management.jmxremote -Dcom.sun.management.jmxremote.authenticate=false "
				+ " -Dcom.sun.management.jmxremote.ssl=false";
		String logdir = "-Dkafka.logs.dir=\"" + new File(rootPath + "/logs").getAbsolutePath() + "\"";
		String argument_class = "kafka.Kafka";
		String argument_last = new File(rootPath + "/config/server.properties").getAbsolutePath();

		processBuilder.command().add(javaCommand);
		processBuilder.command().addAll(Arrays.asList(arguments_1.split(" ")));
		processBuilder.command().add(logdir);
		processBuilder.command().add("-cp");
		processBuilder.command().add(classpath);
		processBuilder.command().add(argument_class);
		processBuilder.command().add(argument_last);
		log.info(processBuilder.command().toString());
		return processBuilder;

	}

	private static boolean isWindows() {
		// Lowercases os.name before matching, so "Windows 10" gives true.
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	/**
	 * SUCCESS if both children are alive; SUCCESS_SHUTDOWN if both handles are null or both dead;
	 * otherwise names the missing side, e.g. Kafka null and ZooKeeper alive gives KAFKA_FAILURE.
	 */
	public static int status() {
		synchronized (lock) {
			if (kafka != null && zookeeper != null && kafka.isAlive() && zookeeper.isAlive()) {
				return ProcessResponse.SUCCESS;
			}
			if ((kafka == null && zookeeper == null)
					|| (kafka != null && zookeeper != null && !kafka.isAlive() && !zookeeper.isAlive())) {
				return ProcessResponse.SUCCESS_SHUTDOWN;
			}
			// If Kafka is the live one, ZooKeeper must be null or dead, hence ZOOKEEPER_FAILURE;
			// in every other mixed case Kafka is the missing process.
			return (kafka != null && kafka.isAlive()) ? ProcessResponse.ZOOKEEPER_FAILURE : ProcessResponse.KAFKA_FAILURE;
		}
	}

	

	/**
	 * Removes a directory tree depth first; a missing directory is a no-op.
	 */
	private static void deleteFiles(File directory) {

		if (!directory.exists()) {
			return;
		}
		String[] entries = directory.list();
		for (String s : entries) {
			// Subdirectories are emptied first because File.delete fails on a non-empty directory.
			if (new File(directory.getPath(), s).isDirectory())
				deleteFiles(new File(directory.getPath(), s));
			File currentFile = new File(directory.getPath(), s);
			// Results for entries are ignored; only the top directory's outcome is logged.
			currentFile.delete();
		}

		boolean delete = directory.delete();
		log.info("{} was {}.", directory.getPath(), delete ? "successfully deleted" : "not deleted");

	}
}
