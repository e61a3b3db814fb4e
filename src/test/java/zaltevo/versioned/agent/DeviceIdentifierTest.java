/*
 * Tests the device-listing program by starting it in a separate JVM against a temporary copy of
 * the sample devices, passed through an environment variable, and checking its standard output and
 * exit code. The static helpers copyDevices and start can run on their own, and list combines them
 * with the exit check.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device listing, run as its users run it, on a copy of the sample devices.
 **/
public class DeviceIdentifierTest
{
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    /**
     * Copies the sample devices into a new folder, so that a test may change them.
     */
    static File copyDevices(TemporaryFolder folder) throws IOException
    {
        File devices = folder.newFolder();
        // The relative path resolves against the working directory, as do target/classes and
        // target/native below, so the tests must run from the project root.
        for (File device : new File("stubs/devices").listFiles())
        {
            Files.copy(device.toPath(), new File(devices, device.getName()).toPath());
        }
        return devices;
    }

    /**
     * Starts the program as the README does, on the devices, with standard error in a file.
     */
    static Process start(String program, File devices, File errors, String option, String... args) throws IOException
    {
        String[] command = {System.getProperty("java.home") + "/bin/java", option, "-Djava.library.path=target/native",
                            "-cp", "target/classes", "zaltevo.versioned.agent." + program};
        ProcessBuilder builder = new ProcessBuilder(command);
        // These go after the class name, so they reach the program's main method, not the JVM.
        builder.command().addAll(java.util.Arrays.asList(args));
        builder.environment().put("SM7AGENT_DEVICES", devices.getPath());
        // Standard error goes to a file so it stays out of the checked output and no unread pipe
        // can fill.
        builder.redirectError(errors);
        return builder.start();
    }

    private String list(File devices, int exitCode) throws Exception
    {
        Process process = start("DeviceIdentifier", devices, m_Folder.newFile(), "-Dzaltevo.trace=0");
        // All output is read before waitFor, so the child cannot stall writing to a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(exitCode, process.waitFor());
        return output;
    }

    @Test
    public void listsTheArrayVolumes() throws Exception
    {
        File devices = copyDevices(m_Folder);
        String output = list(devices, 0);

        assertTrue(output.startsWith(AgentResource.getString("SM7DEVICES") + "07.02.95.01\n"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts matches:
        // four volumes give five pieces.
        assertEquals(4, output.split(" \\[Storage array ", -1).length - 1);
        assertTrue(output.contains(devices + "/volume-accounts [Storage array East Array, Volume Accounts, LUN 2, "
                                   + "Volume ID <600a0b800011aa220000000a4f3c2b1d>]\n"));
        // Three device paths are each expected on their own line, all showing the same LUN 31
        // volume.
        for (String utm : new String[] {"utm-a1", "utm-a2", "utm-b1"})
        {
            assertTrue(output.contains(devices + "/" + utm + " [Storage array East Array, Volume Access volume, LUN 31, "
                                       + "Volume ID <600a0b800011aa2200000001deadbeef>]\n"));
        }
        assertFalse(output.contains("/disk"));
        assertFalse(output.contains("volume-zero-id"));
    }

    @Test
    public void noVolumeExitsOne() throws Exception
    {
        // An empty folder holds no devices, so the message must be the last line and the exit code
        // 1.
        String output = list(m_Folder.newFolder(), 1);

        assertTrue(output.endsWith(AgentResource.getString("NO_DEVICES_FOUND") + "\n"));
    }
}
