package io.lanvira.auth.jwt

/**
 * Reads a JWT's header and claims without checking its signature (RealDecodeJwt).
 */
public interface DecodeJwt {
    operator fun invoke(jwtToken: String): Jwt
}
