/*
 * Runs an hourly report rollup on one shared three-thread scheduler. start empties the
 * hm_repo_rowup_job table and fires a job at about each full hour; that job works out a delay from
 * the AP upload time and schedules task2 once. task2 then calls initialize, createRowupJob, the
 * day and week ApplicationRollup passes and doRowup in that order, all with the same hour-aligned
 * taskGroupID. stop shuts the scheduler down, and main with task1 is a standalone timing test on
 * its own pool.
 */
package com.ah.nms.worker.report;

import com.ah.common.schedule.DataBaseUtil;
import com.ah.nms.worker.report.approllup.ApplicationData;
import com.ah.nms.worker.report.approllup.ApplicationRollup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecutorStarter_V2 
{
    private static final long	L_SECOND	= 1000;
    private static final long	L_MINUTE	= 60 * L_SECOND;
    private static final long	L_HOUR	= 60 * L_MINUTE;
    
    /**
     * Both margins are added to the upload time in createRollupJob, and the sum is capped at
     * L_REPORT_DEFAULT_TIME_PER_HOUR so the rollup starts within the hour it was scheduled in.
     */
    private static final long	L_MAX_UPLOAD_DELAY	= 105 * L_SECOND;
    private static final long	L_REPORT_SECURITY_DELAY	= 6 * L_MINUTE;
    private static final long	L_REPORT_DEFAULT_TIME_PER_HOUR	= L_MINUTE * 50; // 设置默认值，最大50分钟
    
	private static Log logger = LogFactory.getLog("quartzinfo");
    /**
     * createRowupJob deletes jobs whose endtime is older than now minus this value; at 12:00 the
     * cutoff is 09:00.
     */
    private static final long L_DB_SHUTDOWN_FIX_TIME = 3 * L_HOUR;
        
    
    /**
     * Scheduled once per hour by createRollupJob. initialize, createRowupJob and doRowup each log
     * and swallow their own database errors, so a failed step does not stop the later ones. An
     * exception thrown by the ApplicationRollup calls reaches the catch below and skips doRowup.
     */
    static final Runnable task2 = new Runnable() {
        @Override
        public void run() {
			try {
				logger.info("ExecutorStarter_V2.execute()");
				initialize();
				
	            // Rounds down to the start of the epoch hour, so 10:47:12 becomes 10:00:00; every
	            // step below gets this same ID.
	            long taskGroupID = (System.currentTimeMillis() / L_HOUR) * L_HOUR;
	            createRowupJob(taskGroupID);
				new ApplicationRollup(ApplicationData.SAMPLE_DAY).execute(taskGroupID);
				new ApplicationRollup(ApplicationData.SAMPLE_WEEK).execute(taskGroupID);
	            doRowup(taskGroupID);
				
			} catch (Exception e) {
				e.printStackTrace();
                logger.error("ExecutorStarter_V2.execute()", e);
			}
            logger.info("End of ExecutorStarter_V2.execute()");
        }
    }; 	


    
    // 首先执行，可以设置几分钟后执行，然后开始调度
    public static void start(ServletContext context) 
    {
        long current =Calendar.getInstance().getTimeInMillis();
        // At 23 min 30 s past the hour the remainder is 1,410,000 ms, which leaves 2,190,000 ms;
        // integer division turns that into 36 minutes and drops the extra 30 s.
        long initialDelay = (L_HOUR - current % L_HOUR)/L_MINUTE; // minutes until the next full hour
        
    	// Every stored job is removed at startup; the boolean from executeSQL only decides whether
    	// the message is logged.
    	String clearRowupLogsString = "delete from hm_repo_rowup_job";
   		if (DataBaseUtil.executeSQL(clearRowupLogsString)){
        	logger.info(" Clear hm_repo_rowup_job table Jobs when startup !");
        }
    	
        // Catches every exception because ScheduledExecutorService never runs a periodic task
        // again once it has thrown.
        Runnable taskoneRunnable = new Runnable() {
            @Override
            public void run() {
        		try {
        			createRollupJob();
        		} catch (Exception e) {
        			logger.error("ExecutorStarter_V2.createRollupJob()", e);
        		}
            }
        };

		// At a fixed rate the runs stay one hour apart from the first one; each run only schedules
		// task2 and returns.
		service.scheduleAtFixedRate(taskoneRunnable, initialDelay, 60L, TimeUnit.MINUTES);    
		logger.info("REPORT ExecutorStarter_V2 start : current system time : " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(current)) + "  initialDelay time : " + initialDelay + " minutes ");
        
    }


    private static void createRollupJob()
    {
     	// TASK 2  
		// wait for the AP upload plus a safety margin, capped at the hourly default
		long uploadTime = Axis.getHMQuery().getAPUploadDataTimeMiliSeconds();
		// In milliseconds: the upload time plus 105 s plus 6 min.
		// With a 10 min upload that gives 17 min 45 s.
		long taskTwoDelay = uploadTime + L_MAX_UPLOAD_DELAY + L_REPORT_SECURITY_DELAY; 
		
        // Example: a 45 min upload gives 52 min 45 s, which is cut down to 50 min.
        if(taskTwoDelay > L_REPORT_DEFAULT_TIME_PER_HOUR) 
        {
        	taskTwoDelay = L_REPORT_DEFAULT_TIME_PER_HOUR;
        }
        
        // Dividing by L_MINUTE drops leftover seconds, so a 17 min 45 s delay schedules task2
        // after 17 minutes.
        service.schedule(task2, taskTwoDelay/L_MINUTE, TimeUnit.MINUTES);
        logger.info("REPORT ExecutorStarter_V2 createRollupJob : after  >>>  " + taskTwoDelay/L_MINUTE + " <<<  minutes do roll up !  " + "uploadTime : " + uploadTime + "milliseconds");
    	
    }
    
     
     /**
      * Passes the time one hour ago to f_init_rowup_v2 and does not read the result set; errors
      * are only logged, so task2 goes on to createRowupJob.
      */
     private static void initialize(){
    	 logger.info("QuartzRowupTask.initialize()  " + 
					new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Calendar.getInstance().getTimeInMillis()));
		try (
			Connection connection = DataBaseUtil.getDBConnection();
			PreparedStatement stat = connection.prepareStatement("/*NO LOAD BALANCE*/select * from f_init_rowup_v2( ? )");
		) {
			stat.setLong(1, System.currentTimeMillis() - L_HOUR);
			stat.executeQuery();
		} catch (Exception ex) {
			logger.error("QuartzRowupTask.initialize()", ex);
		}

     }
     
    /**
     * Deletes jobs that ended more than three hours ago, then has f_create_rowup_job_v2 create
     * jobs for taskGroupID. A failed delete does not stop the creation step.
     */
    private static void createRowupJob(long taskGroupID){
    	logger.info("QuartzRowupTask.createRowupJob() " + 
					new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Calendar.getInstance().getTimeInMillis()));
    	
		long delayTime = Calendar.getInstance().getTimeInMillis() - L_DB_SHUTDOWN_FIX_TIME;
		String clearRowupLogsString = "delete from hm_repo_rowup_job where endtime < " + delayTime;
		if (DataBaseUtil.executeSQL(clearRowupLogsString)) {
			logger.info(" Clear old Jobs in hm_repo_rowup_job table when create Jobs !");
		}

		try (
			Connection connection = DataBaseUtil.getDBConnection();
			PreparedStatement stat = connection.prepareStatement("/*NO LOAD BALANCE*/select * from f_create_rowup_job_v2(?)");
		) {
			stat.setLong(1, taskGroupID);
			stat.executeQuery();
		} catch (Exception ex) {
			logger.error("QuartzRowupTask.doRowup()", ex);
		}
  
     }
 
     /**
      * Runs last in task2, after both application rollups, and hands the same taskGroupID to
      * f_rowup_all_v2.
      */
     private static void doRowup(long taskGroupID){
    	 logger.info("QuartzRowupTask.doRowup()" + 
					new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Calendar.getInstance().getTimeInMillis()));
 		try (
 			Connection connection = DataBaseUtil.getDBConnection();
 			PreparedStatement stat = connection.prepareStatement("/*NO LOAD BALANCE*/select * from f_rowup_all_v2(?)");
 		) {
 			stat.setLong(1, taskGroupID);
 			stat.executeQuery();
 		} catch (Exception ex) {
 			logger.error("QuartzRowupTask.doRowup()", ex);
 		}
 		

     }

    /**
     * Shared by start and createRollupJob. It is declared after task2, but static initialization
     * sets it before start can run.
     */
    private static ScheduledExecutorService service = Executors.newScheduledThreadPool(3);
    /**
     * shutdown cancels the hourly periodic job, while under the ScheduledThreadPoolExecutor
     * default a task2 that is already scheduled still runs. The field is then set to null.
     */
    public static void stop()
    {
    	logger.info("ExecutorStarter_V2.stop()");
        if (!service.isShutdown()) 
        {
    		try 
    		{
    			service.shutdown();
    			service = null;
    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    			logger.error("ExecutorStarter_V2.stop()", e);
    		}
        }
    }

     

    /**
     * Sleeps 33 s so that main can watch isDone change; an interrupt is printed and ends the run.
     */
    private static Runnable task1 = new Runnable() 
    {
        @Override
        public void run() {
            try {
    			new Thread();
				Thread.sleep(33000);
				System.out.println("quit thread !!");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    };
    

    /**
     * Uses a local pool, not the service field. The first task1 runs from about 2 s to 35 s, so
     * both isDone checks near 10 s print false. A second task1 runs from about 11 s to 44 s, and
     * the shutdown at about 22 s lets both of them finish.
     */
    public static void main(String[] args) 
    {
    	ScheduledExecutorService service = Executors.newScheduledThreadPool(3);
		ScheduledFuture<?> future1 = service.schedule(task1, 2, TimeUnit.SECONDS);
		
    	try {
			new Thread();
			Thread.sleep(10000);
	    	System.out.println("future1 is done ? : "+ future1.isDone());
	    	service.schedule(task1, 1, TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		System.out.println("servicfe is shutdown ? : "+ service.isShutdown());
    	System.out.println("future1 is done ? : "+ future1.isDone());
    	
    	try {
			new Thread();
			Thread.sleep(12000);
			service.shutdown();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	   	
		System.out.println("wait here for debug !!" + service.isShutdown());
	}
}
