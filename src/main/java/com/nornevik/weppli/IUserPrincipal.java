package com.nornevik.weppli;

import java.security.Principal;

/**
 * The authenticated user of a request.
 */
public interface IUserPrincipal
	extends Principal
{
}
