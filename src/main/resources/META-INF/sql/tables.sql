create table Imports_RegistryEntry (
	registryEntryId LONG not null primary key,
	groupId LONG,
	createDate DATE null,
	registryEntryUuid VARCHAR(75) null,
	registryEntryOldId STRING null,
	registryEntryNewId STRING null,
	registryEntryClassName VARCHAR(200) null,
	registryEntryClassPK LONG,
	registryEntryTypeSettings TEXT null
);
