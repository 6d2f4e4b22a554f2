/*
 * Tests M6ApplicationDescriptorValidator by feeding it descriptor XML through a namespace-aware
 * SAX parser, with a map of source files keyed by their paths. Each reported message is turned
 * into a "code identifiers" string, so every test compares plain strings in the order they were
 * reported. Three cases are covered: a valid descriptor with no messages, one descriptor holding
 * many faults at once, and a required attribute added to a root element that has no attributes.
 */
package com.adobe.air.validator;

import static org.junit.Assert.assertEquals;

import com.adobe.air.Listener;
import com.adobe.air.Message;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class M6ApplicationDescriptorValidatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Validates the descriptor text against sources and gives each message as "code identifiers".
     */
    private List<String> validate(M6ApplicationDescriptorValidator validator, String xml, Map<String, File> sources)
	throws Exception
    {
	final List<String> messages = new ArrayList<String>();
	// The descriptor file is only named here, never created; the XML itself comes from the string
	// given to parse.
	validator.setDescriptor(new File(folder.getRoot(), "application.xml"));
	validator.setSources(sources);
	validator.setListener(new Listener() {
	    public void message(Message message)
	    {
		// A message with null identifiers gives just its code, as with "106" and "107" below.
		messages.add(message.code + (message.identifiers == null ? "" : " " + String.join(" ", message.identifiers)));
	    }
	});
	SAXParserFactory factory = SAXParserFactory.newInstance();
	factory.setNamespaceAware(true);
	// The validator itself is the SAX handler, so its messages reach the listener while parsing
	// runs.
	factory.newSAXParser().parse(new InputSource(new StringReader(xml)), validator);
	return messages;
    }

    /**
     * Writes a blank ARGB PNG of the given size, so only the width and height matter to the
     * validator.
     */
    private File png(String name, int width, int height) throws Exception
    {
	File file = folder.newFile(name);
	ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
	return file;
    }

    @Test
    public void acceptsValidDescriptor() throws Exception
    {
	Map<String, File> sources = new HashMap<String, File>();
	// The key is the path as the descriptor writes it; "icons/icon16.png" maps to a file at the
	// folder root, so the key, not the file's location, must match.
	sources.put("main.html", folder.newFile("main.html"));
	sources.put("icons/icon16.png", png("icon16.png", 16, 16));

	String xml = "<application xmlns='http://ns.example/application/1.0' minimumPatchLevel='0'>"
	    + "<id>com.example.app</id><version>1.0</version><filename>Example App</filename>"
	    + "<initialWindow><content>main.html</content><transparent>true</transparent>"
	    + "<systemChrome>none</systemChrome><minSize>100 100</minSize><maxSize>800 600</maxSize></initialWindow>"
	    + "<icon><image16x16>icons/icon16.png</image16x16></icon>"
	    + "</application>";

	// A valid descriptor must produce an empty message list.
	assertEquals(new ArrayList<String>(), validate(new M6ApplicationDescriptorValidator(), xml, sources));
    }

    @Test
    public void reportsEachFaultWithItsCode() throws Exception
    {
	Map<String, File> sources = new HashMap<String, File>();
	// A 32×32 image is named below as image16x16, which yields code 201.
	sources.put("icon32.png", png("icon32.png", 32, 32));
	// 64 zero bytes are not a PNG image, so text.png yields code 202.
	File text = folder.newFile("text.png");
	FileOutputStream out = new FileOutputStream(text);
	out.write(new byte[64]);
	out.close();
	sources.put("text.png", text);

	String xml = "<application xmlns='http://ns.example/application/1.0' minimumPatchLevel='x'>"
	    + "<id>bad id</id><version>1.0</version><version>2.0</version><unknown/>"
	    + "<initialWindow><content>missing.html</content><transparent>true</transparent>"
	    + "<systemChrome>standard</systemChrome><minSize>500 500</minSize><maxSize>100 100</maxSize></initialWindow>"
	    + "<icon><image16x16>icon32.png</image16x16><image32x32>text.png</image32x32>"
	    + "<image48x48>absent.png</image48x48><image128x128>http://example.com</image128x128></icon>"
	    + "<fileTypes><fileType><name>Text</name><extension>txt</extension>"
	    + "<icon><image16x16>app:icon32.png</image16x16></icon></fileType></fileTypes>"
	    + "</application>";

	// Messages come in document order, with one exception: the missing required filename, code
	// 104, comes last. Bad values such as 'x', "bad id", an http URL and an "app:" path give 105.
	// The second version and the unknown element give 103. A missing content file gives 302, while
	// a missing icon gives 303.
	assertEquals(Arrays.asList("105 application@minimumPatchLevel",
				   "105 application.id",
				   "103 application.version",
				   "103 application.unknown",
				   "302 missing.html",
				   "106",
				   "107",
				   "201 icon32.png",
				   "202 text.png",
				   "303 absent.png",
				   "105 application.icon.image128x128",
				   "105 application.fileTypes.fileType.icon.image16x16",
				   "104 application.filename"),
		     validate(new M6ApplicationDescriptorValidator(), xml, sources));
    }

    @Test
    public void reportsRequiredAttributeOfElementWithoutAttributes() throws Exception
    {
	// An instance initializer in an anonymous subclass makes minimumPatchLevel a required
	// attribute of the root element info.
	M6ApplicationDescriptorValidator validator = new M6ApplicationDescriptorValidator() {
	    {
		getRootElementInfo().addAttribute(new AttributeInfo("minimumPatchLevel", true));
	    }
	};

	// Only the first message is checked, since an empty root may also lack required elements, and
	// the missing attribute is expected first as 104.
	List<String> messages = validate(validator, "<application/>", new HashMap<String, File>());
	assertEquals("104 application@minimumPatchLevel", messages.get(0));
    }
}
