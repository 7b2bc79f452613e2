<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the Nuix engine's "Discover Export" metadata profile resource: a plain profile of standard fields. -->
<metadata-profile>
  <metadata-list>
    <metadata type="SPECIAL" name="Name"/>
    <metadata type="SPECIAL" name="Kind"/>
    <metadata type="SPECIAL" name="MD5 Digest"/>
    <metadata type="SPECIAL" name="Custodian"/>
  </metadata-list>
</metadata-profile>
