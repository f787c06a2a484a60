/*
 * Accepts files whose names end with a fixed suffix, and accepts or rejects every directory by a
 * single flag.
 */
package ANC.io;

import java.io.File;
import java.io.FileFilter;

public class SuffixFilter implements FileFilter {

  protected String suffix;
  protected boolean directories;

  public SuffixFilter(String suffix, boolean directories) {
    this.suffix = suffix;
    this.directories = directories;
  }

  public boolean accept(File file) {
    if (file.isDirectory())
      return directories;
    return file.getName().endsWith(suffix);
  }
}
