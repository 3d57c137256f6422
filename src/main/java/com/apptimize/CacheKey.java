/*
 * Immutable key made of a name, a class, a parent class and a version, compared field by field so
 * that it can serve as a key in hash-based lookups; a null field matches only another null.
 */
package com.apptimize;

class CacheKey {
    private final Class<?> keyClass;
    private final String keyName;
    private final Class<?> parentClass;
    private final Integer version;

    public CacheKey(String name, Class<?> c, Class<?> parentClass, Integer version) {
        this.keyClass = c;
        this.keyName = name;
        this.parentClass = parentClass;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact runtime classes means a subclass instance never equals a CacheKey.
        if (o == null || getClass() != o.getClass()) return false;

        CacheKey cacheKey = (CacheKey) o;
        return !(keyClass != null ? !keyClass.equals(cacheKey.keyClass) : cacheKey.keyClass != null) && !(keyName != null ? !keyName.equals(cacheKey.keyName) : cacheKey.keyName != null) && !(parentClass != null ? !parentClass.equals(cacheKey.parentClass) : cacheKey.parentClass != null) && !(version != null ? !version.equals(cacheKey.version) : cacheKey.version != null);

    }

    @Override
    public int hashCode() {
        int counter = Log2.sequence;
        // Combines the fields with multiplier 31 in the same order equals checks them, and a null
        // field adds 0, so equal keys always hash the same.
        int result = keyClass != null?keyClass.hashCode():0;
        result = 31 * result + (this.keyName != null?this.keyName.hashCode():0);
        result = 31 * result + (this.parentClass != null?this.parentClass.hashCode():0);
        result = 31 * result + (this.version != null?this.version.hashCode():0);
        if (Counter.count != 0) {
            counter++;
            Log2.sequence = counter;
        }
        return result;
    }
}
