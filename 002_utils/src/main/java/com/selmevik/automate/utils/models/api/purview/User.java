package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.DirectoryObject;

/**
 * A Microsoft 365 user.
 */
public class User extends DirectoryObject {
}
