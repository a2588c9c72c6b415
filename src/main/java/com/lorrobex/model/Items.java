package com.lorrobex.model;

public class Items {

    /**
     * Kind of an item of the card's vault, with the names of its fields in the order they are
     * stored.
     */
    public enum Kind {
        PASS("label", "id", "password"),
        CARD("label", "identifier", "number", "expMonth", "expYear", "cvv");

        private final String[] fields;

        Kind(String... fields) {
            this.fields = fields;
        }

        public String[] getFields() {
            return fields;
        }
    }
}
