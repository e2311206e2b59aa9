-- Part of the SQL Server (posdb) stand-in: the posdb schema the client uses, for H2 in MODE=MSSQLServer.
-- The tables, the view, the triggers and the dbo functions are those the client's SQL names
-- (com.caldavik.pos.lib). Identifiers resolve case-insensitively (CASE_INSENSITIVE_IDENTIFIERS=TRUE in
-- the URL that stub.posdb.PosDb hands out), so mixed spellings such as posOrderitemsDiscount, Calctotal,
-- TOCId or intValue reach the one object defined here. Strings compare case-insensitively (IGNORECASE).
-- The menu tables (posMenu, posMenuGroup, posMenuSizeName, posMenuChoice, menu prices, sub-set links,
-- combos) live in schema-menu.sql, which is loaded after this file.

-- ---------------------------------------------------------------- system, configuration, language
create table posSysParams (
	ParamId int not null primary key,
	Caption nvarchar(100) default '',
	IntValue int default 0,
	StrValue nvarchar(255) default '',
	DateTimeValue datetime
);

create table POSSysGratuity (
	Id int not null primary key,
	Name nvarchar(50) default '',
	Customers int default 0,
	Gratuity int default 0,
	Tax int default 0
);

create table posLanguage (
	LangId int not null primary key,
	LangName nvarchar(50) default '',
	Active int default 1
);

create table posCustomLanguage (
	ResId int not null,
	LangId int not null,
	ResText nvarchar(255) default '',
	primary key (ResId, LangId)
);

create table posResourceItem (
	ResId int not null,
	LangId int not null,
	ResText nvarchar(255) default '',
	primary key (ResId, LangId)
);

create table posLocation (
	Id int not null primary key,
	ResId int default 0
);

create table posPicture (
	PictureId int not null primary key,
	ImageType int default 0,
	Picture varbinary(max) not null,
	[Type] int default 0
);

create table posFunButtons (
	PageId int not null,
	BtnId int not null,
	Name nvarchar(50) default '',
	NameRId int default 0,
	ColIndex int default 0,
	RowIndex int default 0,
	Enabled int default 1,
	primary key (PageId, BtnId)
);

create table posReason (
	ReasonId int not null primary key,
	ReasonType int default 0,
	ReasonName nvarchar(100) not null default ''
);

create table tmpPrinters (
	PrinterName nvarchar(100) not null primary key
);

-- ---------------------------------------------------------------- employees and rights
create table posEmployee (
	EmpId int not null primary key,
	FirstName nvarchar(50) not null default '',
	LastName nvarchar(50) not null default '',
	NickName nvarchar(50) not null default '',
	Password nvarchar(50) not null default '',
	Disabled int default 0,
	StartPage int default 0,
	LanguageId int default 3,
	HoldCashDrawerType int default 0
);

create table posEmployeeRole (
	EmpId int not null,
	RightGroup int not null,
	primary key (EmpId, RightGroup)
);

create table posRightGroup (
	GroupId int not null primary key,
	Caption nvarchar(50) default ''
);

create table posRightGroupItems (
	GroupId int not null,
	RightId int not null,
	primary key (GroupId, RightId)
);

-- ---------------------------------------------------------------- clients, licence, locks
create table posClientInfo (
	ClientId int not null primary key,
	Caption nvarchar(50) default '',
	MAC nvarchar(20) default '',
	WorkingMode int default 0,
	EMVTerminal nvarchar(50) default ''
);

-- Kept by ClientSetLockEx: one row per locked object, Style 0 order / 1 table.
create table posClientLockInfo (
	Style int not null,
	LockId int not null,
	ClientId int not null,
	EmpId int default 0,
	LockTime datetime default current_timestamp,
	primary key (Style, LockId)
);

create table posLicense (
	Id int identity not null primary key,
	Style int default 0,
	Code nvarchar(32) default '',
	Value nvarchar(32) default '',
	Data nvarchar(max) default ''
);

-- ---------------------------------------------------------------- menu catalogue (menu tables: schema-menu.sql)
create table posMenuCombinedDetails (
	MenuId int not null,
	Style int not null,
	ItemId int not null,
	SetId int not null default 0,
	primary key (MenuId, Style, ItemId, SetId)
);

create table posMenuCategories (
	CateId int not null primary key,
	CateName nvarchar(50) default '',
	NameRId int default 0,
	SN int default 0,
	InternetSN int default 0,
	DigitalSN int default 0,
	ShowMask int default 15,
	ButtonColor int default 0,
	Mask int default 0,
	Active int default 1,
	IsSubCategory int default 0,
	FatherCateId int default 0
);

create table posMenuCategoriesList (
	MCId int not null primary key,
	CateId int not null,
	MenuId int not null,
	Mask int default 0,
	InternetSN int default 0,
	DigitalSN int default 0
);

create table posMenuCategoriesCoord (
	MCId int not null,
	Style int not null,
	Page int default 0,
	Col int default 0,
	Row int default 0,
	Color int default 0,
	FontColor int default 0,
	primary key (MCId, Style)
);

create table posMenuCateInCateCoord (
	CateId int not null,
	CateId1 int not null,
	Style int not null,
	Page int default 0,
	Col int default 0,
	Row int default 0,
	Color int default 0,
	FontColor int default 0,
	primary key (CateId, CateId1, Style)
);

create table posMenuChoiceInCateCoord (
	CateId int not null,
	CSId int not null,
	Style int not null,
	Page int default 0,
	Col int default 0,
	Row int default 0,
	Color int default 0,
	FontColor int default 0,
	primary key (CateId, CSId, Style)
);

create table posMenuChoiceSetInCateCoord (
	CateId int not null,
	SetId int not null,
	Style int not null,
	Page int default 0,
	Col int default 0,
	Row int default 0,
	Color int default 0,
	FontColor int default 0,
	primary key (CateId, SetId, Style)
);

create table POSMenuSubSet (
	SubID int not null primary key,
	SubName nvarchar(50) default '',
	Style int default 0
);

create table POSMenuSubSetList (
	Id int not null primary key,
	SubId int not null,
	MenuId int not null,
	Number float default 1,
	State int default 0,
	Price money default 0
);

-- ---------------------------------------------------------------- choices
create table posChoice (
	CId int not null primary key,
	Name nvarchar(100) not null default '',
	NameRId int default 0,
	ActiveFlag int default 1,
	Mask int default 0,
	PriceModifier int default 0,
	FixAmount money default 0,
	Percentage float default 0,
	SchId int default 0
);

create table posChoicePrice (
	Id int identity not null primary key,
	ChoiceId int not null,
	SchId int default 0,
	Priority int default 0,
	PriceModifier int default 0,
	FixAmount money default 0,
	Percentage float default 0
);

create table posChoiceSet (
	SetId int not null primary key,
	Name nvarchar(50) not null default '',
	Mask int default 0,
	NameRId int default 0,
	IsMultiChoice int default 0,
	ActiveFlag int default 1,
	OverridePrice int default 0,
	FixAmount money default 0,
	Percentage float default 0
);

create table posChoiceSetList (
	SetId int not null,
	CId int not null,
	CSId int default 0,
	primary key (SetId, CId)
);

create table posChoiceSetCoord (
	CSId int not null,
	Style int not null,
	Page int default 0,
	Col int default 0,
	Row int default 0,
	Color int default 0,
	FontColor int default 0,
	primary key (CSId, Style)
);

-- ---------------------------------------------------------------- pizza catalogue
create table POSPIZZASize (
	SId int not null primary key,
	Name nvarchar(50) not null default '',
	CalcParam float default 1,
	Mask int default 0,
	ActiveFlag int default 1
);

create table POSPIZZASizeAvailable (
	AId int not null primary key,
	SizeId int not null,
	MenuId int not null,
	State int default 0
);

create table POSPIZZACrustAvailable (
	MenuId int not null,
	CrustId int not null,
	State int default 0,
	primary key (MenuId, CrustId)
);

create table POSSize2Curst (
	Id int not null primary key,
	SId int not null,
	CId int not null,
	SchId int default 0,
	Priority int default 0,
	Price money default 0
);

create table POSSize2Pizza (
	Id int not null primary key,
	AId int not null,
	SchId int default 0,
	Priority int default 0,
	Price money default 0
);

create table POSSize2Topping (
	Id int not null primary key,
	SId int not null,
	TId int not null,
	SchId int default 0,
	Priority int default 0,
	Price money default 0
);

create table POSPIZZAChoicePrice (
	PriceId int not null primary key,
	SId int not null,
	ChoiceId int not null,
	SchId int default 0,
	Priority int default 0,
	PriceModifier int default 0,
	FixAmount money default 0,
	Percentage float default 0
);

-- ---------------------------------------------------------------- schedules, discounts, loyalty
-- Dates are 'yyyy-MM-dd' ('' = open end) and times 'HH:mm:ss': the client reads them with getString
-- and parses those patterns, so they are kept as text and never NULL.
create table posSchedule (
	SchId int not null primary key,
	LocationMask int default 31,
	WeekAvailable int default 127,
	StartDate nvarchar(10) not null default '',
	EndDate nvarchar(10) not null default '',
	StartTime nvarchar(8) not null default '00:00:00',
	EndTime nvarchar(8) not null default '23:59:59'
);

-- No State or CanUsedTimes column here: the client reads those from posDiscountAddition.
create table posDiscount (
	DiscountId int not null primary key,
	Caption nvarchar(50) not null default '',
	Type int default 1,
	ApplyTo int default 1,
	Style int default 0,
	LocationMask int default 31,
	Mask int default 0,
	IsHide int default 0,
	Amount money default 0,
	MinType int default 0,
	MinTotal money default 0,
	RightId int default 0,
	PersonLimit int default 0,
	WeekAvailable int default 127,
	StartDate nvarchar(10) not null default '',
	EndDate nvarchar(10) not null default '',
	StartTime nvarchar(8) not null default '00:00:00',
	EndTime nvarchar(8) not null default '23:59:59',
	Notes nvarchar(255) default ''
);

create table posDiscountAddition (
	DiscountId int not null primary key,
	State int default 0,
	CanUsedTimes int default 0
);

create table posDiscountException (
	DiscountId int not null,
	MenuId int not null,
	primary key (DiscountId, MenuId)
);

create table posDiscountMatchGroup (
	DiscountId int not null,
	MatchGroupId int not null,
	primary key (DiscountId, MatchGroupId)
);

create table posLoyalty (
	Id int not null primary key,
	Caption nvarchar(50) not null default '',
	Style int default 0,
	[Option] int default 0,
	Windows int default 0,
	RewardType int default 0,
	ChildFree int default 0,
	ItemId int default 0,
	ItemSize int default 0,
	ItemName nvarchar(100) default '',
	TaxOption int default 0,
	Qty int default 1,
	RewardValue money default 0
);

create table posLoyaltyPlan (
	Id int not null primary key,
	Caption nvarchar(50) not null default '',
	[Option] int default 0
);

create table posLoyaltyPlanItem (
	PlanId int not null,
	LoyaltyId int not null,
	[Option] int default 0,
	Priority int default 0,
	primary key (PlanId, LoyaltyId)
);

create table posLoyaltyPointLog (
	Id int identity not null primary key,
	Style int default 0,
	OpId int default 0,
	CustomerId int default 0,
	OrderId int default 0,
	ItemId int default 0,
	Point int default 0
);

-- ---------------------------------------------------------------- floor plan
create table posTableGroup (
	GroupId int not null primary key,
	Caption nvarchar(50) not null default '',
	Grouptype int default 1,
	PictureId int default 0
);

-- Status (1 idle, 3 busy, ...) is kept by the posOrder trigger (stub.posdb.OrderTrigger).
create table posTable (
	TableId int not null primary key,
	TableName nvarchar(50) not null default '',
	Capacity int default 4,
	Enable int default 1,
	GroupId int not null,
	IsTemp int default 0,
	Attrib int default 0,
	CurrentRole int default 0,
	Status int default 1,
	PosX int default 0,
	PosY int default 0,
	Width int default 80,
	High int default 80,
	Rotation int default 0,
	SharpId int default 0
);

-- ---------------------------------------------------------------- customers
create table posCustomer (
	CustomerId int not null primary key,
	FirstName nvarchar(50) default '',
	LastName nvarchar(50) default '',
	TelNumber nvarchar(30) default '',
	PhoneExt nvarchar(10) default '',
	Address nvarchar(100) default '',
	City nvarchar(50) default '',
	State nvarchar(30) default '',
	PostCode nvarchar(20) default '',
	EMail nvarchar(100) default '',
	BirthDay datetime,
	InHouseCharge int default 0,
	CreateTime datetime default current_timestamp,
	BDYOfLoyalty int default 0,
	LoyaltyPoint int default 0,
	LoyaltyPlan int default 0
);

create table posCustomerPhone (
	PhoneId int not null primary key,
	CustomerId int not null default 0,
	FirstName nvarchar(50) default '',
	LastName nvarchar(50) default '',
	Phone nvarchar(30) default '',
	PhoneExt nvarchar(10) default '',
	Notes nvarchar(255) default ''
);

create table posCustomerDeliveryInfo (
	DeliveryId int not null primary key,
	CustomerId int not null default 0,
	FirstName nvarchar(50) default '',
	LastName nvarchar(50) default '',
	TelNumber nvarchar(30) default '',
	PhoneExt nvarchar(10) default '',
	Address nvarchar(100) default '',
	City nvarchar(50) default '',
	State nvarchar(30) default '',
	PostCode nvarchar(20) default '',
	DeliveryCost money default 0,
	DeliveryFee money default 0
);

-- ---------------------------------------------------------------- orders
-- CalcTotal (sum of the order's posOrderAnnexFee amounts), IdOfDay (the order's number within its
-- day) and posTable.Status are kept by stub.posdb.OrderTrigger / AnnexFeeTrigger: the client writes
-- them only in its demo mode.
create table posOrder (
	OrderId int not null primary key,
	Barcode nvarchar(20) default '',
	IdOfDay int default 0,
	TodayIndex int default 0,
	CreateTime datetime default current_timestamp,
	Creater int default 0,
	OrderKind int default 0,
	OrderName nvarchar(100) default '',
	OrderType int default 0,
	MasterOrderId int default 0,
	TableGroupId int default 0,
	TableId int default 0,
	Customers int default 0,
	Status int default 0,
	Attribute int default 0,
	Mask int default 0,
	CalcTotal money default 0,
	LastChangeTime datetime,
	LastChangeEId int default 0,
	ChangeReason nvarchar(255) default '',
	Notes nvarchar(255) default '',
	Customer int default 0,
	PhoneId int default 0,
	PhoneNum nvarchar(30) default '',
	CustomerName nvarchar(100) default ''
);

-- No LoyaltyId / LoyaltyPlanId / LoyaltyRefOrder here: the client reads those from posOrderLoyalty.
create table posOrderItems (
	ItemId int not null primary key,
	ClientId int default 0,
	OrderId int not null,
	MenuId int default 0,
	Number float default 1,
	Price money default 0,
	SeatId int default 0,
	SeatType int default 0,
	SurchargeId int default 0,
	SurchargeAmount money default 0,
	Status int default 0,
	Local int default 0,
	ItemType int default 0,
	Size int default 0,
	Attribs int default 0,
	KitchenStatus int default 0,
	HoldTime datetime,
	Creater int default 0,
	CreateTime datetime default current_timestamp,
	LastChangeTime datetime,
	LastChangeEId int default 0,
	ChangeReason nvarchar(255) default '',
	Notes nvarchar(255) default '',
	GCTransId int default 0,
	Course int default 0,
	RowId int default 0,
	Total money default 0
);
create index IX_posOrderItems_OrderId on posOrderItems(OrderId);

create table posOrderLoyalty (
	ItemId int not null primary key,
	Creater int default 0,
	PlanId int default 0,
	LoyaltyId int default 0,
	RefOrder int default 0
);

create table posOrderItemChoice (
	Id int not null primary key,
	ItemId int not null,
	CreateTime datetime default current_timestamp,
	CreateId int default 0,
	Price money default 0,
	Number float default 1,
	Status int default 0,
	CId int default 0,
	SetId int default 0,
	ToCId int default 0,
	LastChangeTime datetime,
	LastChangEmpId int default 0,
	Notes nvarchar(255) default ''
);

create table posOrderItemsDiscount (
	Id int not null primary key,
	ItemId int not null,
	DiscountId int default 0,
	DiscountAmount money default 0,
	NewPrice money default 0,
	State int default 0,
	Notes nvarchar(255) default '',
	AppliedQty int default 0,
	Operator int default 0,
	Authorizer int default 0
);

create table posOrderDiscount (
	Id int not null primary key,
	OrderId int not null,
	DiscountId int default 0,
	DiscountAmount money default 0,
	State int default 0,
	Notes nvarchar(255) default '',
	Operator int default 0,
	Authorizer int default 0
);

create table posOrderItemsMember (
	LstId int not null primary key,
	ItemId int not null,
	MenuId int default 0,
	SubId int default 0,
	Number float default 1,
	State int default 0,
	Size int default 0,
	Price money default 0
);

create table posOrderItemsMemberChoice (
	Id int not null primary key,
	LstId int not null,
	Price money default 0,
	Number float default 1,
	State int default 0,
	CId int default 0,
	SetId int default 0,
	ToCId int default 0
);

create table posOrderItemCombos (
	ComboId int not null primary key,
	MasterId int not null,
	MenuId int default 0,
	MenuSize int default 0,
	Number float default 1,
	Price money default 0,
	Mask int default 0,
	Voided int default 0
);

create table posOrderItemComboChoices (
	Id int identity not null primary key,
	ComboId int not null,
	Price money default 0,
	Number float default 1,
	Voided int default 0,
	CId int default 0,
	SetId int default 0,
	ToCId int default 0
);

create table POSOrderItemPizzaAttribute (
	ItemId int not null primary key,
	Size int default 0
);

create table POSOrderItemPizzaCrust (
	Id int identity not null primary key,
	ParentId int not null,
	Crust int default 0,
	Status int default 0,
	CrustPrice money default 0
);

create table POSOrderItemPizzaDevision (
	DId int not null primary key,
	ParentId int not null,
	SId int default 0,
	State int default 0
);

create table POSOrderItemPizzaToppings (
	Id int not null primary key,
	DId int not null,
	CId int default 0,
	SetId int default 0,
	Price money default 0,
	Number float default 1,
	Amount money default 0,
	State int default 0
);

-- The member-pizza tables are only read (by the printouts); the server fills them.
create table POSOrderItemsMemberPizzaAttribute (
	LstId int not null primary key,
	Size int default 0
);

create table POSOrderItemsMemberPizzaCrust (
	Id int identity not null primary key,
	ParentId int not null,
	Crust int default 0,
	Status int default 0,
	CrustPrice money default 0
);

create table POSOrderItemsMemberPizzaDevision (
	DId int not null primary key,
	ParentId int not null,
	SId int default 0,
	State int default 0
);

create table POSOrderItemsMemberPizzaToppings (
	Id int identity not null primary key,
	DId int not null,
	CId int default 0,
	SetId int default 0,
	Price money default 0,
	Number float default 1,
	Amount money default 0,
	State int default 0
);

create table posOrderAnnexFee (
	Id int not null primary key,
	OrderId int not null,
	AnnexType int not null,
	ForeignKey int default 0,
	CreaterId int default 0,
	CreateTime datetime default current_timestamp,
	Amount money default 0,
	LastChangeEId int default 0,
	LastChangeTime datetime,
	constraint UQ_posOrderAnnexFee unique (OrderId, AnnexType)
);

create table posAnnexType (
	Id int not null primary key,
	DefName nvarchar(50) default ''
);

create table posOrderPayment (
	OrderId int not null primary key,
	CreateTime datetime default current_timestamp,
	CreateId int default 0,
	ClientId int default 0,
	CashDrawerId int default 0,
	Amount money default 0,
	PayAmount money default 0,
	PaidTotal money default 0,
	PayTime datetime,
	Cashier int default 0,
	Notes nvarchar(255) default '',
	SuperCashier int not null default 0
);

-- No CCStyle, RespondTime, CardId, RefNo, AuthCode, CCClosed or Partially here: those come from the
-- joined logCreditCardTransaction.
create table posOrderSubPay (
	Id int not null primary key,
	OrderId int not null,
	CreateTime datetime default current_timestamp,
	CreateId int default 0,
	SMId int default 0,
	ClientId int default 0,
	CashDrawerId int default 0,
	Amount money default 0,
	PaidTotal money default 0,
	Tips money default 0,
	Gratuity money default 0,
	Voided int default 0,
	Attribute int default 0,
	CCID int default 0,
	CCType nvarchar(20) default '',
	PayNumber nvarchar(50) default '',
	EId int default 0,
	CustomerId int default 0,
	LastChangeTime datetime,
	LastChangeEmpId int default 0,
	Detail nvarchar(255) default ''
);

-- No Street, City, State or ZipCode here: those come from the joined posCustomerDeliveryInfo.
create table posOrderDelivery (
	OrderId int not null primary key,
	DeliveryId int default 0,
	DeliveryStatus int default 0,
	PhoneId int default 0,
	DeliveryMan int default 0,
	Notes nvarchar(255) default '',
	DeliveryFee money default 0,
	DeliveryCost money default 0,
	ArrivalTime datetime,
	CancelTime datetime,
	DepartureTime datetime
);

create table posOrderVoidLog (
	LogId int identity not null primary key,
	Style int default 0,
	RefId int default 0,
	Authorizer int default 0,
	Operator int default 0,
	Reason nvarchar(255) default ''
);

create table POSOrderRefund (
	RefId int not null primary key,
	OrderId int default 0,
	Amount money default 0,
	OperaterId int default 0,
	OperatTime datetime,
	Notes nvarchar(255) default '',
	ClientId int default 0,
	DrawerId int default 0,
	SuperCashier int default 0,
	RelOrderId int default 0,
	State int default 0,
	Style int default 0
);

create table posSettleMode (
	SMId int not null primary key,
	PayType int default 0,
	Caption nvarchar(50) not null default '',
	NameRId int default 0,
	Status int default 1,
	SN int default 0
);

-- Server-side state of the procedures: the idle order-id pool (GetNewOrderId / SaveIdleOrderId2) and
-- the row-id counters (GetNewIdValue; TableId -2 holds the daily ticket counter of GetNewOrderId).
create table posSysOrderId (
	IdelOrderId int not null primary key,
	TicketId int default 0,
	IdleDate date
);

create table posSysRowId (
	TableId int not null primary key,
	IdValue int not null default 0,
	IdDate date
);

-- ---------------------------------------------------------------- cash drawers
create table posCashDrawer (
	DrawerId int not null primary key,
	Caption nvarchar(50) default '',
	ConnectType int default 0,
	ConnectClientId int default 0,
	Status int default 0,
	ClientId int default 0,
	Notes nvarchar(255) default '',
	LastOpTime datetime,
	LastEmpId int default 0,
	Cash money default 0,
	PrintCode nvarchar(100) not null default ''
);

create table posCashDrawerEmployee (
	DrawerId int not null,
	EmpId int not null,
	primary key (DrawerId, EmpId)
);

create table posCashDrawerSettleMode (
	DrawerId int not null,
	SMId int not null,
	primary key (DrawerId, SMId)
);

create table posCashDrawerAction (
	ActId int not null primary key,
	ClientId int default 0,
	CashDrawerId int default 0,
	OrderId int default 0,
	Amount money default 0,
	OpenTime datetime,
	OperateId int default 0,
	OperateType int default 0,
	Notes nvarchar(255) default '',
	Status int default 0,
	OpenMode int default 0
);

create table POSCashDrawerActionDetail (
	Id int not null primary key,
	ActId int not null,
	Amount money default 0,
	SMID int default 0
);

create table POSCashDrawerActionDetailCash (
	Id int identity not null primary key,
	ActId int not null,
	Qty int default 0,
	Amount money default 0
);

-- ---------------------------------------------------------------- printing
create table posPrintRequest (
	ReqId int identity not null primary key,
	ClientId int default 0,
	ToPrinter nvarchar(100) default '',
	ReqStyle int default 0,
	RefId int default 0,
	Status int default 0,
	CreateTime datetime default current_timestamp
);

create table posPrintRequestParams (
	ParamId int identity not null primary key,
	ReqId int not null,
	Name nvarchar(50) default '',
	Value nvarchar(255) default ''
);

-- ---------------------------------------------------------------- card transactions (written by the card gateway)
create table logCreditCardTransaction (
	LogId int identity not null primary key,
	Style int default 0,
	StatStyle int default 0,
	Status int default 0,
	RefLogId int default 0,
	RefAuthCode nvarchar(20) default '',
	RefRefNo nvarchar(50) default '',
	OperId int default 0,
	OrderId int default 0,
	PayId int default 0,
	Amount money default 0,
	Tip money default 0,
	ReqAmount money default 0,
	Tax money default 0,
	Provider int default 0,
	CardId varbinary(64),
	CardType nvarchar(20) default '',
	AuthCode nvarchar(20) default '',
	RefNo nvarchar(50) default '',
	Result nvarchar(10) default '0',
	Last4CN nvarchar(4) default '',
	RequestTime datetime,
	RespondTime datetime,
	BatchId nvarchar(20) default '',
	Closed int default 0,
	Partially int default 0,
	Voided int default 0
);

create view View_posOrderSubPay as
	select Id, OrderId, CreateTime, CreateId, SMId, ClientId, CashDrawerId, Amount, PaidTotal, Tips, Gratuity,
		Voided, Attribute, CCID as CCId, CCType, PayNumber, EId, CustomerId, LastChangeTime, LastChangeEmpId, Detail
	from posOrderSubPay;

-- ---------------------------------------------------------------- server-side work (§2.9 of the notes)
create trigger TR_posOrder_Computed before insert, update on posOrder for each row call "stub.posdb.OrderTrigger";
create trigger TR_posOrder_Tables after insert, update, delete on posOrder for each row call "stub.posdb.OrderTrigger";
create trigger TR_posOrderAnnexFee after insert, update, delete on posOrderAnnexFee for each row call "stub.posdb.AnnexFeeTrigger";

-- ---------------------------------------------------------------- scalar functions dbo.X(...)
create schema dbo;
create alias dbo.GetTalbeNameOfOrder for 'stub.posdb.DboFunctions.getTalbeNameOfOrder';
create alias dbo.GetEmployeeName for 'stub.posdb.DboFunctions.getEmployeeName';
create alias dbo.FUNC_CHOICENAME for 'stub.posdb.DboFunctions.funcChoiceName';
create alias dbo.FUNC_SIZENAMEEX for 'stub.posdb.DboFunctions.funcSizeNameEx';
