/*
 * Starts a fresh JVM with the test's own classpath for the given main class. It points the child's
 * home and working folder at the test folder and sends the standard streams through files there.
 * It then waits for the child to end and returns the exit code with everything written to standard
 * output and error.
 */
package beldetia.clustering;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main in a child JVM, as the programs end with System.exit.
 */
final class Cli {

    final int exitCode;
    final String out;
    final String err;

    private Cli(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /**
     * @param dir       the working folder, also the user's home
     * @param mainClass the program
     * @param args      its arguments
     */
    static Cli run(File dir, Class<?> mainClass, String... args) throws IOException, InterruptedException {
        // Setting user.home keeps settings files the programs write, such as .beldetia/.jchem,
        // inside the test folder.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir,
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        cmd.addAll(Arrays.asList(args));
        File out = new File(dir, "stdout.txt");
        File err = new File(dir, "stderr.txt");
        File in = new File(dir, "stdin.txt");
        // An empty file gives a program that reads standard input an immediate end of input. A
        // test may write stdin.txt first to feed data.
        if (!in.exists()) {
            Files.writeString(in.toPath(), "");
        }
        int code = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err)
                .redirectInput(in).start().waitFor();
        return new Cli(code, Files.readString(out.toPath()), Files.readString(err.toPath()));
    }
}
