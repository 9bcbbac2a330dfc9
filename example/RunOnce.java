// Plays the app for one pass: each key is kept as a file in the folder named on the command line,
// each notification is printed, then what run() returned and the stored lastRun.

import com.torlatro.app.DealChecker;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RunOnce {
  public static void main(String[] args) throws Exception {
    Path dir = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "state"));
    DealChecker.KV kv = new DealChecker.KV() {
      public String get(String k) {
        try { return Files.exists(dir.resolve(k)) ? Files.readString(dir.resolve(k)) : null; }
        catch (IOException e) { throw new UncheckedIOException(e); }
      }
      public void put(String k, String v) {
        try { Files.writeString(dir.resolve(k), v); } catch (IOException e) { throw new UncheckedIOException(e); }
      }
    };
    DealChecker.Notifier notifier = (channel, nid, title, body, link) ->
        System.out.println("post [" + channel + " #" + nid + "] " + title + " | " + body + " | " + link);
    System.out.println("run() returned " + new DealChecker(kv, notifier).run().toString(2));
    System.out.println("lastRun " + kv.get("lastRun"));
  }
}
