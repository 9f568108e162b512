/*
 * Mutable record of one log call, filled field by field through setters and read by whoever drains
 * the queue. The fields are package-private, so code in the same package reads them directly.
 */
package logging.queue;

import logapi.LogMarker;
import logwrap.WrappedLogger;

public class LogEvent implements RecordedEvent {
   LogLevel level;
   String loggerName;
   WrappedLogger logger;
   String threadName;
   String message;
   Object[] args;
   long timestamp;
   Throwable throwable;

   public WrappedLogger getLogger() {
      return this.logger;
   }

   public void setArgs(Object[] args) {
      this.args = args;
   }

   public void setLevel(LogLevel level) {
      this.level = level;
   }

   public void setLogger(WrappedLogger logger) {
      this.logger = logger;
   }

   public void setLoggerName(String loggerName) {
      this.loggerName = loggerName;
   }

   /**
    * No field holds the marker, so whatever is passed here is dropped and an event carries none.
    */
   public void setMarker(LogMarker marker) {
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public void setThreadName(String threadName) {
      this.threadName = threadName;
   }

   public void setThrowable(Throwable throwable) {
      this.throwable = throwable;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }
}
