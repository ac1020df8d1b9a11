/*
 * Runs each scenario as two JVMs, one in each of two Linux network namespaces, so the sender and
 * receiver tests talk over a real link. Before each test it builds the namespaces, a veth pair and
 * a rate limit. transfer() writes the files to send, starts a SenderSide method and a ReceiverSide
 * method through this class's main inside their namespaces, waits for both and checks both exit
 * codes. After each test the namespaces are deleted. It needs the ip and tc tools and the rights
 * to create namespaces.
 */
package com.synolio.ezFileManager.transmission;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * A real transfer between two instances of the app: a sender and a receiver, each in its own
 * process with its own network address, in two network namespaces joined by a veth pair.
 */
public class ShareTransferTest {
    /**
     * The pid keeps names unique per run, and cutting it to five digits keeps interface names
     * within the Linux length limit. For example, pid 1234567 gives ezs34567 and the interface
     * vezs34567.
     */
    private final String suffix = Long.toString(ProcessHandle.current().pid() % 100000);
    private final String sender = "ezs" + suffix;
    private final String receiver = "ezr" + suffix;

    /**
     * Any non-zero exit fails the test; the command's output goes to this process's own.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new AssertionError("failed: " + String.join(" ", command));
        }
    }

    /** Runs one test method, in a process of its own. */
    public static void main(String[] args) throws Exception {
        // Exits with 0 only when the single method passed. transfer reads this code through
        // exitValue, and failure traces end up in that side's log.
        org.junit.runner.Result result = new org.junit.runner.JUnitCore().run(
                org.junit.runner.Request.method(Class.forName(args[0]), args[1]));
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Process side(String namespace, Class<?> test, String method, File work, File log) throws Exception {
        // ip netns exec runs the same Java and class path inside the namespace, so the app's
        // sockets see only that namespace's veth end. The properties give the group owner's
        // address and the shared folder, and the last two arguments name the test to run.
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", namespace,
                System.getProperty("java.home") + "/bin/java", "-Dezfilemanager.group.owner=" + ShareSide.SENDER,
                "-Dshare.work=" + work.getAbsolutePath(), "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"), ShareTransferTest.class.getName(), test.getName(), method));
        // Standard output and errors are merged into the log file.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    @org.junit.Before
    public void network() throws Exception {
        run("ip", "netns", "add", sender);
        run("ip", "netns", "add", receiver);
        // Each namespace gets one end of the veth pair, and both ends are in the same /24, so each
        // side reaches the other directly.
        run("ip", "link", "add", "v" + sender, "type", "veth", "peer", "name", "v" + receiver);
        run("ip", "link", "set", "v" + sender, "netns", sender);
        run("ip", "link", "set", "v" + receiver, "netns", receiver);
        run("ip", "-n", sender, "addr", "add", ShareSide.SENDER + "/24", "dev", "v" + sender);
        run("ip", "-n", receiver, "addr", "add", ShareSide.RECEIVER + "/24", "dev", "v" + receiver);
        for (String namespace : new String[]{sender, receiver}) {
            // A new namespace's loopback is down, so it is brought up as well.
            run("ip", "-n", namespace, "link", "set", "lo", "up");
            run("ip", "-n", namespace, "link", "set", "v" + namespace, "up");
        }
        // A radio's pace: 2 MB/s from the sender, so a big file is seen on its way.
        run("ip", "netns", "exec", sender, "tc", "qdisc", "add", "dev", "v" + sender, "root", "tbf",
                "rate", "16mbit", "burst", "64kb", "latency", "500ms");
    }

    /** Runs the two phones, each its own test method, and checks that both passed. */
    private void transfer(String name, String senderTest, String receiverTest) throws Exception {
        // A fresh folder for each scenario, with old logs and received files removed.
        File work = new File("target/share-" + name).getAbsoluteFile();
        run("rm", "-rf", work.getPath());
        new File(work, "send/Docs/sub").mkdirs();
        // Seed 7 gives the same contents on every run. At the 2 MB/s limit, big.bin's 10,000,000
        // bytes take about 5 s, long enough to be seen mid-transfer and cancelled.
        Random random = new Random(7);
        byte[] a = new byte[300000], b = new byte[200000], big = new byte[10000000];
        random.nextBytes(a);
        random.nextBytes(b);
        random.nextBytes(big);
        Files.write(new File(work, "send/a.jpg").toPath(), a);
        Files.write(new File(work, "send/Docs/b.pdf").toPath(), b);
        Files.write(new File(work, "send/Docs/big.bin").toPath(), big);
        Files.write(new File(work, "send/Docs/sub/c.txt").toPath(), "in a folder in a folder".getBytes());
        Files.write(new File(work, "send/Docs/sub/d.txt").toPath(), "and another one".getBytes());

        // The sender starts first, though the receiver waits for its QR code in any case.
        Process send = side(sender, SenderSide.class, senderTest, work, new File(work, "sender.log"));
        Process receive = side(receiver, ReceiverSide.class, receiverTest, work, new File(work, "receiver.log"));
        try {
            // Waits up to 5 minutes for the receiver, then up to 3 more for the sender; both are
            // killed in any case, so no JVM outlives the test.
            receive.waitFor(5, TimeUnit.MINUTES);
            send.waitFor(3, TimeUnit.MINUTES);
        } finally {
            send.destroyForcibly();
            receive.destroyForcibly();
        }
        // Each message names the log to read when that side failed.
        assertEquals("receiver, see " + work + "/receiver.log", 0, receive.exitValue());
        assertEquals("sender, see " + work + "/sender.log", 0, send.exitValue());
    }

    @Test
    public void sendsFilesAndFoldersToAnotherPhone() throws Exception {
        transfer("files", "sendsInTheBackgroundAndCanBeReopened", "receivesResumesSkipsOverwritesAndCancelsOneFile");
    }

    @Test
    public void theReceiverCancelsTheWholeTransfer() throws Exception {
        transfer("cancel", "stopsWhenTheReceiverCancelsEverything", "cancelsTheWholeTransfer");
    }

    @After
    public void removeNamespaces() throws Exception {
        // Exit statuses are ignored so that cleanup never fails a test; deleting a namespace also
        // removes the veth end inside it.
        new ProcessBuilder("ip", "netns", "delete", sender).start().waitFor();
        new ProcessBuilder("ip", "netns", "delete", receiver).start().waitFor();
    }
}
