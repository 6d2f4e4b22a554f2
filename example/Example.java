import com.adobe.air.CertificateCreator;
import com.adobe.air.Listener;
import com.adobe.air.Message;
import com.adobe.air.SDK;
import com.adobe.air.validator.M6ApplicationDescriptorValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Prints the SDK version, validates an application descriptor against the files of its folder and,
 * given a name, a password and an output file, creates a self-signed 2048-RSA certificate:
 *
 * java -cp target/classes example/Example.java DESCRIPTOR.xml [NAME PASSWORD OUTPUT.p12]
 */
public class Example {
    public static void main(String[] args) throws Exception
    {
	System.out.println("SDK version " + SDK.getVersion());

	File descriptor = new File(args[0]);
	Map<String, File> sources = new HashMap<String, File>();
	addSources(descriptor.getAbsoluteFile().getParentFile(), "", sources);

	final List<Message> messages = new ArrayList<Message>();
	M6ApplicationDescriptorValidator validator = new M6ApplicationDescriptorValidator();
	validator.setDescriptor(descriptor);
	validator.setSources(sources);
	validator.setListener(new Listener() {
	    public void message(Message message)
	    {
		messages.add(message);
		System.out.println(message.file + ":" + message.line + ":" + message.column + ": " + message.code
				   + (message.identifiers == null ? "" : " " + String.join(" ", message.identifiers)));
	    }
	});

	SAXParserFactory factory = SAXParserFactory.newInstance();
	factory.setNamespaceAware(true);
	factory.newSAXParser().parse(descriptor, validator);
	System.out.println(messages.size() + " message(s) found");

	if (args.length == 4) {
	    CertificateCreator creator = new CertificateCreator();
	    creator.setName(args[1]);
	    creator.setKeyType(CertificateCreator.RSA_2048);
	    creator.setPassword(args[2]);
	    creator.setOutput(new File(args[3]));
	    creator.create();
	    System.out.println("Certificate written to " + args[3]);
	}
    }

    /**
     * Keys each file under folder by its "/"-separated path relative to the descriptor's folder.
     */
    private static void addSources(File folder, String prefix, Map<String, File> sources)
    {
	File[] files = folder.listFiles();

	for (int i = 0; i < files.length; i++) {
	    String path = prefix + files[i].getName();
	    if (files[i].isDirectory()) {
		addSources(files[i], path + "/", sources);
	    } else {
		sources.put(path, files[i]);
	    }
	}
    }
}
