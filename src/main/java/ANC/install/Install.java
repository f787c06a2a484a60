/*
 * Rewrites corpus XML files in place through an XSLT stylesheet as an installer step. run sums the
 * selected packs' count variables to size the progress display. It then builds a DOM parser, a
 * serializer and a transformer from the bundled UpdateHeader.xsl, with the annotation type and
 * description as parameters. Next it updates annotations.xml in the install root, then each
 * matching file under every selected pack's path. The handler, data, transformer, builder and
 * serializer fields are set in run, so the other methods rely on run having set them first.
 */
package ANC.install;

import ANC.io.SuffixFilter;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Install {

  
  protected OutputFormat format = new OutputFormat("XML","UTF-8",true);
  
  protected AbstractUIProcessHandler handler;
  protected AutomatedInstallData data;
  protected Transformer transformer = null;
  protected DocumentBuilder builder = null;
  protected XMLSerializer serializer = null;
  /**
   * process passes this filter to listFiles, and recurses into any directory it returns.
   */
  protected FileFilter filter = new SuffixFilter(".anc",true);
  
  
  public Install() {
    format.setLineWidth(0);
  }
  
  public void test() {
    
  }
  
  public void run(AbstractUIProcessHandler handler, String[] args) {
    handler.emitNotification("Wrong run method called.");
  }
    
  /**
   * For example, pack id "x" gives the variable name "pack.x.count".
   */
  protected String makeCountVar(String id) {
    return "pack."+id+".count";
  }
  
  protected String makePathVar(String id) {
    return "pack."+id+".path";
  }
  
  /**
   * Handler callbacks follow a fixed order: startProcessing with the total, startProcess per file,
   * then finishProcessing before each return. The panel relies on finishProcessing to unlock its
   * Next button.
   */
  public void run(AbstractUIProcessHandler handler,AutomatedInstallData data, String[] args) {
    this.handler = handler;
    this.data = data;
    
    List<Pack> packs = data.selectedPacks;

    if (packs.size() == 0) {
      handler.emitNotification("No packs selected.");
      handler.finishProcessing();
      return;
    }
    
    Iterator<Pack> it = packs.iterator();
    
    int count = 0;
    
    // Reading the first pack before the loop is possible only because the empty list was rejected
    // above.
    String id = it.next().id;
    
    // A missing count variable adds nothing, so packs with counts "3", none and "5" give
    // startProcessing(8).
    String sCount = data.getVariable(makeCountVar(id));
    if (sCount != null) 
      count += Integer.parseInt(sCount);
    
    while (it.hasNext()) {
      id = it.next().id;
      sCount = data.getVariable(makeCountVar(id));
      if (sCount != null) 
        count += Integer.parseInt(sCount);
    }
     
    File root = new File(data.getInstallPath());
    
    String type = data.getVariable("anc.annotation.type");
    String desc = data.getVariable("anc.annotation.desc");
    
    try {    
      
      handler.startProcessing(count);
      builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      serializer = new XMLSerializer(format);
      
    } catch (Exception ex) {
      handler.emitError("Could not create XML objects",ex.getMessage());
      handler.finishProcessing();
      return;
    }
    InputStream stream = getClass().getResourceAsStream("/UpdateHeader.xsl");
    Source xsl = new StreamSource(stream);
    try {
      // One transformer serves every file, so type and desc stay set throughout, while transform
      // resets filename for each file.
      transformer = TransformerFactory.newInstance().newTransformer(xsl);
      transformer.setParameter("type",type);
      transformer.setParameter("desc",desc);
      // The corpus header is done before any pack, and a failure here ends the run, unlike
      // per-file failures in process.
      updateCorpusAnnotation(root);
    } catch (Exception ex) {
      handler.emitError("Error updating corpus header",ex.toString());
      ex.printStackTrace();
      handler.finishProcessing();
      return;
    } 
    
    for (Pack pack: packs) {
      // Each pack's path variable is taken relative to the install root.
      String relPath = data.getVariable(makePathVar(pack.id));
      handler.emitNotification("Updating "+ relPath);
      process(new File(root,relPath));
    }
    
    handler.finishProcessing();
  }
  
  /**
   * If annotations.xml is absent, the bundled copy is streamed out in 1024-byte chunks until read
   * returns 0 or less, then transformed like any other file.
   */
  protected void updateCorpusAnnotation(File root) 
  throws IOException, TransformerException, SAXException {
    File annotations = new File(root,"annotations.xml");
    if (!annotations.exists()) {
      InputStream istream = getClass().getResourceAsStream("/annotations.xml");
      OutputStream ostream = new FileOutputStream(annotations);
      byte[] buffer = new byte[1024];
      int n = istream.read(buffer,0,buffer.length);
      while (n > 0) {
        ostream.write(buffer,0,n);
        n = istream.read(buffer,0,buffer.length);
      }
      ostream.close();
    }
    transform(annotations);
  }
  
  protected void process(File directory) {
    File[] files = directory.listFiles(filter);
    for (File file:files) {
      if (file.isDirectory())
        process(file);
      else {
        try {
          handler.startProcess(file.getPath());
          transform(file);
        } catch (Exception ex) {
          handler.emitError("Transformation Error", ex.getMessage());
          System.out.println("Error transforming "+file.getPath());
        }
      }
    }
  }
  /**
   * The whole transform result is held in memory before the file is opened for writing. Opening a
   * FileOutputStream truncates the file, so writing directly would destroy the transformer's
   * input.
   */
  protected void transform (File file) 
  throws IOException, SAXException, TransformerException {
    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    StreamSource source = new StreamSource(file);
    
    String filename = file.getName();
    // Only the last extension is stripped, so "a.b.anc" passes filename "a.b"; names without a dot
    // are left untouched.
    int index = filename.lastIndexOf(".");
    if (index < 0)
      return;
    
    filename = filename.substring(0,index);
    
    transformer.setParameter("filename", filename);
    
    transformer.transform(source,result);
    
    source = null;

    // Reparsing the output lets the serializer rewrite it with the shared UTF-8, indented format.
    Document doc = builder.parse(new InputSource(new StringReader(writer.toString())));
    OutputStream out = new FileOutputStream(file);
    serializer.setOutputByteStream(out);
    serializer.serialize(doc);
    out.close();
  }
  
  public static void main(String[] args) {
    System.out.println("Running ANC.install.Install");
  }
}
