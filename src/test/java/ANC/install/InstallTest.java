/*
 * Runs Install against a temporary folder and records each call it makes on a proxy process
 * handler as a string. The run helper fills shared install data with annotation variables and one
 * selected pack per id, then starts the installer. The write and read helpers create and inspect
 * files under the same root. The tests check the call sequence, that repeated runs keep each
 * annotation entry exactly once, and that errors are reported through the handler.
 */
package ANC.install;

import static org.junit.Assert.*;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallTest {

  /**
   * Static, so variables persist across tests; run resets the install path and selected packs on
   * each call.
   */
  static AutomatedInstallData data = new AutomatedInstallData();

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  List<String> calls = new ArrayList<String>();
  AbstractUIProcessHandler handler = (AbstractUIProcessHandler) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] {AbstractUIProcessHandler.class},
      (proxy, method, args) -> {
        // Records the method name plus its first argument; calls without arguments, such as
        // finishProcessing, are recorded by name alone.
        calls.add(method.getName() + (args == null ? "" : " " + args[0]));
        return null;
      });

  void run(String... packs) {
    data.setInstallPath(tmp.getRoot().getPath());
    data.setVariable("anc.annotation.type", "np");
    data.setVariable("anc.annotation.desc", "Nouns");
    data.selectedPacks = new ArrayList<Pack>();
    for (String id: packs) {
      data.setVariable("pack." + id + ".path", id);
      // Each pack's count is 2, which matches the expected "startProcessing 4" for two packs and
      // "startProcessing 2" for one.
      data.setVariable("pack." + id + ".count", "2");
      data.selectedPacks.add(new Pack(id, id, "", null, null, false, true, false, null, true));
    }
    new Install().run(handler, data, new String[0]);
  }

  File write(String path, String text) throws IOException {
    File file = new File(tmp.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  static void assertOnce(File file, String part) throws IOException {
    String text = read(file);
    // contains is needed because indexOf and lastIndexOf both return -1 for an absent part; the
    // file text is the failure message.
    assertTrue(text, text.contains(part) && text.indexOf(part) == text.lastIndexOf(part));
  }

  @Test
  public void listsTheAnnotationOnceInEachHeaderAndTheCorpus() throws Exception {
    File a = write("nyt/a.anc", "<h>\u00e9<annotations/></h>");
    File b = write("slate/sub/b.anc", "<h><annotations/></h>");
    File other = write("nyt/a-s.xml", "<s/>");
    run("nyt", "slate");
    assertEquals(Arrays.asList("startProcessing 4", "emitNotification Updating nyt", "startProcess " + a,
        "emitNotification Updating slate", "startProcess " + b, "finishProcessing"), calls);
    // A second run must not add a duplicate annotation entry.
    run("nyt", "slate");
    assertOnce(a, "<annotation ann.loc=\"a-np.xml\" type=\"np\">Nouns</annotation>");
    assertOnce(a, "\u00e9");
    assertOnce(b, "<annotation ann.loc=\"b-np.xml\" type=\"np\">Nouns</annotation>");
    assertOnce(new File(tmp.getRoot(), "annotations.xml"), "<annotation type=\"np\">Nouns</annotation>");
    assertEquals("<s/>", read(other));
  }

  @Test
  public void reportsAMalformedHeaderAndUpdatesTheOthers() throws Exception {
    write("nyt/bad.anc", "<h>");
    File good = write("nyt/good.anc", "<h><annotations/></h>");
    run("nyt");
    assertTrue(calls.contains("emitError Transformation Error"));
    assertOnce(good, "good-np.xml");
  }

  @Test
  public void endsEarlyOnABadCorpusListNoPackOrTheWrongRunMethod() throws Exception {
    write("annotations.xml", "<a>");
    run("nyt");
    run();
    // The overload without install data is expected to report "Wrong run method called."
    new Install().run(handler, new String[0]);
    assertEquals(Arrays.asList("startProcessing 2", "emitError Error updating corpus header", "finishProcessing",
        "emitNotification No packs selected.", "finishProcessing", "emitNotification Wrong run method called."), calls);
  }
}
