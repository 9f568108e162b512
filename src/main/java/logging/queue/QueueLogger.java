/*
 * A named logger that writes no output itself: each call becomes a LogEvent added to a shared
 * queue for some other consumer. Level, message and throwable come from the call. Timestamp and
 * thread name are taken on the calling thread at call time, so they describe where and when the
 * log call happened, not when the event is consumed.
 */
package logging.queue;

import java.util.Queue;

import logapi.LogMarker;
import logapi.NamedLogger;
import logwrap.WrappedLogger;

public class QueueLogger implements NamedLogger {
   WrappedLogger logger;
   String loggerName;
   Queue queue;

   @Override
   public void error(String message) {
      this.enqueueSimple(LogLevel.ERROR, null, message, (Throwable)null);
   }

   @Override
   public void error(String message, Throwable throwable) {
      this.enqueueSimple(LogLevel.ERROR, null, message, throwable);
   }

   public QueueLogger(WrappedLogger logger, Queue queue) {
      this.logger = logger;
      this.loggerName = logger.getName();
      this.queue = queue;
   }

   private void enqueue(LogLevel level, LogMarker marker, String message, Object[] args, Throwable throwable) {
      LogEvent event = new LogEvent();
      event.setTimestamp(System.currentTimeMillis());
      event.setLevel(level);
      event.setLogger(this.logger);
      event.setLoggerName(this.loggerName);
      event.setMarker(marker);
      event.setMessage(message);
      event.setThreadName(Thread.currentThread().getName());
      event.setArgs(args);
      event.setThrowable(throwable);
      // Queue.add throws IllegalStateException when a capacity-bounded queue is full, and that
      // exception would reach whoever called the logging method.
      this.queue.add(event);
   }

   private void enqueueSimple(LogLevel level, LogMarker marker, String message, Throwable throwable) {
      // Every public method shown passes no arguments and no marker.
      this.enqueue(level, marker, message, (Object[])null, throwable);
   }

   @Override
   public void debug(String message) {
      this.enqueueSimple(LogLevel.DEBUG, null, message, (Throwable)null);
   }

   @Override
   public String getName() {
      return this.loggerName;
   }

   @Override
   public void info(String message) {
      this.enqueueSimple(LogLevel.INFO, null, message, (Throwable)null);
   }

   @Override
   public void warn(String message) {
      this.enqueueSimple(LogLevel.WARN, null, message, (Throwable)null);
   }
}
