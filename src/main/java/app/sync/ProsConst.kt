package app.sync

/**
 * Constants of the data model.
 */
object ProsConst {
    /**
     * The observation's state attribute: the first radio tag of a project (project attribute
     * "stag1"), whose values "0".."3" are observed, fixed, checked and can't fix.
     */
    const val obsFieldName = "tag1"

    /**
     * Roles that only read a project; their edits do not stamp the creator.
     */
    val readerRoles = setOf("role_reader")
}
