-- Part of the SQL Server (posdb) stand-in: the menu catalogue tables that CMenuGroupData.loadFromDB and
-- CMenuData.loadFromDB read (posMenuGroup, posMenu, posMenuSizeName, posMenuChoice, posMenuPrice,
-- posMenuSubSetLink, posMenuComboItem, posMenuComboGroup, posMenuComboPrice). Written for H2 in
-- MODE=MSSQLServer and included by the rest of the posdb schema. Flags are int: 0 = no, any other value = yes.
-- posMenu has no column named ItemId, Number, Price, SeatId, CId, ToCId, Voided or MasterId, because the
-- reporter joins posMenu with the order tables and names those columns unqualified.

create table posMenuGroup (
	GroupId int not null primary key,           -- group id, the number posMenu.GroupId and posDiscountMatchGroup carry
	Caption nvarchar(50) not null default '',   -- group name (printed as the group heading on tickets)
	NameRId int not null default 0              -- customized-text id of the name (posCustomLanguage), 0 = none
);

create table posMenu (
	MenuId int not null primary key,            -- menu id (9000001 = gift card issue, 9000002 = gift card reload)
	Name nvarchar(100) not null default '',     -- menu name
	NameRId int not null default 0,             -- customized-text id of the name, 0 = none
	GroupId int not null default 0,             -- menu group (posMenuGroup.GroupId)
	Style int not null default 0,               -- 0 plain, 1 set menu (sub-sets in posMenuSubSetLink), 3 combo master
	Mask int not null default 0,                -- bits: 0x04 quantity with decimals (weight), 0x20 pizza
	Enable int not null default 1,              -- 1 = enabled (shown in categories, usable as a mixture result)
	Tax1 int not null default 0,                -- tax 1 applies to the item
	Tax2 int not null default 0,                -- tax 2 applies to the item
	Tax3 int not null default 0,                -- tax 3 applies to the item
	Tax4 int not null default 0,                -- tax 4 applies to the item
	Alcohol int not null default 0,             -- alcohol (alcohol tax-free orders, discounts that exclude alcohol)
	Seafood int not null default 0,             -- seafood (discounts that exclude seafood)
	OpenFood int not null default 0,            -- open food: always a new line, name and price asked when added
	MarketPrice int not null default 0,         -- market price: price asked when added
	InputCount int not null default 0,          -- quantity asked when added
	SizeDialog int not null default 0,          -- size list shown when added
	QtyNeedRight int not null default 0,        -- changing the quantity of a saved item needs a manager (or right group 2)
	SetToOrder int not null default 0,          -- set menu whose set dialog is skipped when added
	BonusPoint int not null default 0,          -- loyalty points per item, 0 = none
	SizeDef int not null default 0,             -- default menu size code (1, 2, 4, 8), 0 = none
	SizeMask int not null default 0             -- OR of the menu size codes sold (1, 2, 4, 8), 0 = no size option
);

create table posMenuSizeName (
	MenuId int not null,                        -- menu id, 0 = name shared by all menus
	SizeId int not null,                        -- menu size code 1, 2, 4, 8
	LangId int not null,                        -- language id
	SizeName nvarchar(50) not null default '',  -- size name, '' = none
	primary key (MenuId, SizeId, LangId)
);

create table posMenuChoice (
	MenuId int not null,                        -- menu id
	SetId int not null,                         -- choice set (posChoiceSet.SetId)
	Location int not null,                      -- order location 1..4; 0 = used for any location without its own row
	Style int not null default 1,               -- 0 invalid, 1 option, 2 prompt, 3 required, 4 showing
	ChargeType int not null default 0,          -- 0 choice price, 1 amount, 2 percent
	Charge money not null default 0,            -- amount or percent for ChargeType 1 and 2
	MaxCount int not null default 255,          -- most choices of the set per item
	Mask int not null default 0,                -- bits: 0x01 several choices, 0x02 exchangeable
	primary key (MenuId, SetId, Location)
);

create table posMenuPrice (
	PriceId int not null primary key,           -- rule id
	MenuId int not null,                        -- menu id
	SizeId int not null default 0,              -- menu size code 1, 2, 4, 8; 0 = no size, also the price of a size without its own rule
	SchId int not null,                         -- schedule (posSchedule.SchId) giving locations, days and hours
	Priority int not null default 0,            -- lower first; the first rule whose schedule matches gives the price
	Price money not null default 0              -- menu price
);

create table posMenuSubSetLink (
	MenuId int not null,                        -- set menu (posMenu.Style 1)
	SubId int not null,                         -- sub-set (POSMenuSubSet.SubID)
	SN int not null default 0,                  -- display order of the sub-sets
	primary key (MenuId, SubId)
);

create table posMenuComboItem (
	ComboMenuId int not null,                   -- combo master menu (posMenu.Style 3)
	MenuId int not null,                        -- menu that may be added to the combo
	IsUnique int not null default 0,            -- 1 = at most one live combo line of this menu
	primary key (ComboMenuId, MenuId)
);

create table posMenuComboGroup (
	ComboMenuId int not null,                   -- combo master menu
	GroupId int not null,                       -- menu group (posMenuGroup.GroupId)
	IsUnique int not null default 0,            -- 1 = at most one live combo line of a menu of this group
	primary key (ComboMenuId, GroupId)
);

create table posMenuComboPrice (
	PriceId int not null primary key,           -- rule id
	ComboMenuId int not null,                   -- combo master menu
	MenuId int not null,                        -- member menu
	SchId int not null,                         -- schedule (posSchedule.SchId)
	Priority int not null default 0,            -- lower first; the first rule whose schedule matches gives the price
	Price money not null default 0              -- price of the member inside this combo
);
