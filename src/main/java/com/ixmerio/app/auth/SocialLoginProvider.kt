/*
 * Social sign-in providers, with GOOGLE and APPLE as the choices.
 */
package com.ixmerio.app.auth

enum class SocialLoginProvider { GOOGLE, APPLE }
