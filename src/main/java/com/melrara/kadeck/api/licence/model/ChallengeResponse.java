package com.melrara.kadeck.api.licence.model;

import com.melrara.kadeck.link.SignedResponse;

import lombok.Data;
import lombok.NoArgsConstructor;

import javax.json.bind.JsonbBuilder;

/**
 * The offline answer to a challenge: the licence server's signed response as text (JSON).
 */
@NoArgsConstructor
@Data
public class ChallengeResponse {
    private String response;

    public SignedResponse toSignedResponse() throws Exception {
        try (var jsonb = JsonbBuilder.create()) {
            return jsonb.fromJson(response, SignedResponse.class);
        }
    }
}
