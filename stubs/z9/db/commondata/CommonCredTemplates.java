// Stand-in for the host platform: the host's predefined credential templates.
package z9.db.commondata;

import z9.om.cred.CredTemplate;
import z9.om.cred.bio.BioFormat;

public class CommonCredTemplates {
    /** A new (unsaved) template for biometric credentials, tagged "BIO_<templateFormat>". */
    public static CredTemplate BIO(BioFormat templateFormat, BioFormat photoFormat) {
        CredTemplate template = new CredTemplate();
        template.setTag("BIO_" + templateFormat);
        return template;
    }
}
