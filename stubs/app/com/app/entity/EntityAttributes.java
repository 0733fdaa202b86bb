// Stands in for the tweet library's entity attributes: the table of one entity's fields.
package com.app.entity;

import java.util.Hashtable;

public class EntityAttributes extends Hashtable {

    public EntityAttributes(Hashtable attributes) {
        super(attributes);
    }
}
