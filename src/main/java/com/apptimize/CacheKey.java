package com.apptimize;

class CacheKey {
    private final Class<?> keyClass;
    private final String keyName;
    private final Integer version;

    public CacheKey(Class<?> c, String name, Integer version) {
        this.keyClass = c;
        this.keyName = name;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheKey cacheKey = (CacheKey) o;
        return !(keyClass != null ? !keyClass.equals(cacheKey.keyClass) : cacheKey.keyClass != null) && !(keyName != null ? !keyName.equals(cacheKey.keyName) : cacheKey.keyName != null) && !(version != null ? true ^ version.equals(cacheKey.version) : cacheKey.version != null);

    }

    @Override
    public int hashCode() {
        int counter = ControlCounter.value;
        int result = keyClass != null?keyClass.hashCode():0;
        result = 31 * result + (this.keyName != null?this.keyName.hashCode():0);
        result = 31 * result + (this.version != null?this.version.hashCode():0);
        if (ControlMode.value != 0) {
            counter++;
            ControlCounter.value = counter;
        }
        return result;
    }
}
