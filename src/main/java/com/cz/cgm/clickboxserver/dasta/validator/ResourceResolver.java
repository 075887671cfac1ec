/*
 * Resolves the imports and includes a schema factory asks for. System ids without an http or https
 * scheme are read as files under a base directory, and the others are looked up on the classpath
 * under the full id. Either way a new input is returned, declared as UTF-8 and carrying the public
 * id, system id and base URI as passed in.
 */
package com.cz.cgm.clickboxserver.dasta.validator;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class ResourceResolver implements LSResourceResolver {
    private final String basePath;

    public ResourceResolver(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        FileInputStream fileStream = null;
        LSInputImpl input;
        // The scheme check looks anywhere in the id, not just at its start. For example, base "/s"
        // and id "sub/../x.xsd" normalize to "/s/x.xsd". If that file does not exist, the input is
        // still returned, but with no byte stream.
        if (!systemId.contains("http://") && !systemId.contains("https://")) {
            Path path = Paths.get(basePath, systemId).normalize();

            if (Files.exists(path)) {
                try {
                    fileStream = new FileInputStream(path.toFile());

                } catch (FileNotFoundException e) {
                    throw new ClickboxException(e.getMessage());
                }
            }
            input = new LSInputImpl();
            input.setPublicId(publicId);
            input.setSystemId(systemId);
            input.setBaseURI(baseURI);
            input.setByteStream(fileStream);
            input.setCertifiedText(false);
            input.setEncoding("UTF-8");

        } else {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(systemId);
            input = new LSInputImpl();
            input.setPublicId(publicId);
            input.setSystemId(systemId);
            input.setBaseURI(baseURI);
            input.setByteStream(inputStream);
            input.setCertifiedText(false);
            input.setEncoding("UTF-8");
        }
        return input;
    }
}
