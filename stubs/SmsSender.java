/*
 * Stand-in for the SMS billing service that the purchase screen calls; the real service is not
 * part of this program. Like a real send it answers later, from its own thread, by moving the
 * purchase screen on: this stand-in sends nothing and always answers that the message failed
 * (step 5), so nothing is paid and nothing is saved.
 */
final class SmsSender {
    static void send(String text, String address) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                GameCanvas.pauseTicks = 5;
            }
        }).start();
    }
}
