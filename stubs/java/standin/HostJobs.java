// The stand-in Confluence host (Confluence can't be had here): schedules the descriptor's jobs on their triggers' cron
// with Quartz, builds each job through its constructor with the imported components, and runs one on demand.
package standin;

import org.quartz.*;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class HostJobs {
	private static final ThreadLocal<ByteArrayOutputStream> CAPTURE = new ThreadLocal<>();
	private static boolean teeInstalled;

	private final Scheduler scheduler;
	private final Components components;
	private final Map<String, JobDetail> jobs = new LinkedHashMap<>();

	public HostJobs(Map<String, PluginDescriptor.JobSpec> specs, Components components, String name) throws Exception {
		this.components = components;
		Properties properties = new Properties();
		properties.setProperty("org.quartz.scheduler.instanceName", name);
		properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		properties.setProperty("org.quartz.threadPool.threadCount", "2");
		properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		scheduler = new StdSchedulerFactory(properties).getScheduler();
		scheduler.setJobFactory((bundle, owner) -> newJob(bundle.getJobDetail()));
		for (PluginDescriptor.JobSpec spec : specs.values()) {
			JobDetail job = JobBuilder.newJob(Class.forName(spec.className()).asSubclass(Job.class)).withIdentity(spec.key()).build();
			scheduler.scheduleJob(job, TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(spec.cron())).build());
			jobs.put(spec.key(), job);
		}
		scheduler.start();
	}

	public Iterable<String> keys() {
		return jobs.keySet();
	}

	public boolean has(String key) {
		return jobs.containsKey(key);
	}

	/** Runs the job now on this thread and gives back what it logged meanwhile. */
	public String runNow(String key) throws Exception {
		JobDetail detail = jobs.get(key);
		Date now = new Date();
		OperableTrigger trigger = (OperableTrigger) TriggerBuilder.newTrigger().forJob(detail).startNow().build();
		Job job = newJob(detail);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		installTee();
		CAPTURE.set(log);
		try {
			job.execute(new JobExecutionContextImpl(scheduler, new TriggerFiredBundle(detail, trigger, null, false, now, now, null, null), job));
		} finally {
			CAPTURE.remove();
		}
		return log.toString(StandardCharsets.UTF_8);
	}

	public void stop() throws SchedulerException {
		scheduler.shutdown(true);
	}

	private Job newJob(JobDetail detail) throws SchedulerException {
		try {
			return (Job) components.construct(detail.getJobClass());
		} catch (Exception ex) {
			throw new SchedulerException("Unable to build job " + detail.getKey(), ex);
		}
	}

	// System.out and System.err are also copied, for a thread that runs a job on demand, into that run's log
	private static synchronized void installTee() {
		if (!teeInstalled) {
			System.setOut(tee(System.out));
			System.setErr(tee(System.err));
			teeInstalled = true;
		}
	}

	private static PrintStream tee(PrintStream original) {
		return new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) {
				original.write(bytes, offset, length);
				if (CAPTURE.get() != null) {
					CAPTURE.get().write(bytes, offset, length);
				}
			}
		}, true);
	}
}
