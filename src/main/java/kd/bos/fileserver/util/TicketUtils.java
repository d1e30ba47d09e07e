package kd.bos.fileserver.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TicketUtils {

    private static Map<String,Long> table = new ConcurrentHashMap<>();
    /**
     * The ticket lifetime in milliseconds; the default of 3,600,000 is one hour. The
     * ticket_timeout system property replaces it in milliseconds, and an unparsable value keeps
     * the default.
     */
    private static int timeoutMillis = 60 * 60 * 1000;

    private static Timer timer;

    static {
        timer = new Timer();
        String timeoutStr = System.getProperty("ticket_timeout");
        if (timeoutStr != null) {
            try {
                timeoutMillis = Integer.parseInt(timeoutStr.trim());
            } catch (Exception e) {
                // ignore it
            }
        }
        // 固定时间执行清理过期TICKETS
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                clearTimeOut();
            }

            private void clearTimeOut() {
                // Exceptions are swallowed because an uncaught exception in a TimerTask kills the
                // Timer thread, which would stop all later sweeps.
                try {
                    final List<String> expiredTickets = new ArrayList<>();
                    table.forEach((k, v) -> {
                        if (timeOut(v)) {
                            expiredTickets.add(k);
                        }
                    });

                    expiredTickets.forEach(v -> table.remove(v));
                } catch(Exception e) {

                }
            }
        }, 10000, 10000);
    }

    private static boolean timeOut(long timeMillis) {
        // The comparison is strict, so a ticket exactly timeoutMillis old is still valid.
        return System.currentTimeMillis() - timeMillis > timeoutMillis;
    }

    /**
     * Stops the sweep; called when the web app is destroyed.
     */
    public static void stop() {
        timer.cancel();
    }

    public static String getTicket() {
        String ticket = UUID.randomUUID().toString();
        table.put(ticket, System.currentTimeMillis());
        return ticket;
    }

    /**
     * Expiry is checked here as well, because the sweep can lag by up to 10 s. Validation does not
     * remove the ticket, so it stays reusable until it expires.
     */
    public static boolean valideTicket(String ticket) {
        if (ticket == null) {
            return false;
        }

        Long setTime = table.get(ticket);
        if (setTime == null) {
            return false;
        }

        if (timeOut(setTime)) {
            return false;
        }

        return true;
    }


}
