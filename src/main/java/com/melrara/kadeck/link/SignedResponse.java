package com.melrara.kadeck.link;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.bind.annotation.JsonbTransient;

/**
 * The licence server's answer as received: the licences, the team and instance they are bound to
 * and the vendor's signature (Base64, SHA256withRSA) over them.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class SignedResponse {

    /**
     * The vendor's public key is not part of this code, so no signature verifies.
     */
    private static final PublicKey VENDOR_KEY = null;

    private List<Licence> licences;
    private String teamId;
    private String instanceId;
    private String signature;

    /**
     * True only when the response is bound to this instance and its signature verifies.
     */
    @JsonbTransient
    public boolean isValid(String instanceId) {
        return instanceId != null && instanceId.equals(this.instanceId) && signatureVerifies();
    }

    private boolean signatureVerifies() {
        if (VENDOR_KEY == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(VENDOR_KEY);
            verifier.update(signedContent().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private String signedContent() {
        JsonArrayBuilder licenceArray = Json.createArrayBuilder();
        if (licences != null) {
            licences.forEach(licence -> licenceArray.add(Json.createObjectBuilder()
                    .add("id", String.valueOf(licence.getId()))
                    .add("type", String.valueOf(licence.getType()))
                    .add("validUntil", licence.getValidUntil())));
        }
        return Json.createObjectBuilder()
                .add("teamId", String.valueOf(teamId))
                .add("instanceId", String.valueOf(instanceId))
                .add("licences", licenceArray)
                .build().toString();
    }
}
