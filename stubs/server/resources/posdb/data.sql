-- Part of the SQL Server (posdb) stand-in: the setup rows of a small restaurant, enough for every job of the
-- client to run. Loaded after schema.sql and schema-menu.sql. No posLicense rows: no licence key is made, so
-- the client's licence check refuses this station. No posClientInfo rows either: the first station that
-- registers (RigsterClient) gets ClientId 1, the client the cash drawer is bound to.

-- ---------------------------------------------------------------- settings (CPOSSettingData, CTaxMgmt, CReporter)
insert into posSysParams(ParamId, Caption, IntValue, StrValue) values
	(1006, 'DB version', 20160524, '2.4.16.524'),
	(10406, 'Price as create time', 0, ''),
	(10114, 'Default delivery fee', 0, '3.00'),
	(10115, 'Default delivery cost', 0, '1.50'),
	(10104, 'State', 0, 'IL'),
	(10110, 'City', 0, 'Springfield'),
	(20402, 'Print ticket in takeout (0 ask, 1 print, 2 no)', 2, ''),
	(20403, 'Print ticket in delivery', 2, ''),
	(20408, 'Print cashier-out ticket', 0, ''),
	(20423, 'Print choice set on ticket', 0, ''),
	(20424, 'Print prepayment in takeout', 2, ''),
	(20425, 'Print prepayment in delivery', 2, ''),
	(20432, 'CC check auth code', 0, ''),
	(20433, 'CC max tip rate', 20, ''),
	(20434, 'CC max tip right', 0, ''),
	(20447, 'Takeout needs served', 0, ''),
	(20449, 'Print receipt (0 ask, 1 print, 2 no)', 2, ''),
	(20450, 'Print ticket in dine-in', 2, ''),
	(20451, 'Print prepayment in dine-in', 2, ''),
	(20452, 'Print ticket in bar', 2, ''),
	(20453, 'Print prepayment in bar', 2, ''),
	(20455, 'Print barcode on ticket', 0, ''),
	(20461, 'Print ticket after capture', 0, ''),
	(20462, 'Print receipt after capture', 0, ''),
	(20466, 'Unused', 0, ''),
	(20469, 'Unused', 0, ''),
	(20471, 'Departed order modifiable', 0, ''),
	(20472, 'Do not print gift card ticket', 0, ''),
	(20474, 'Quantity with decimal point', 0, ''),
	(20478, 'Tips hint on ticket', 0, ''),
	(20479, 'Refuse cash (0 = accept)', 0, ''),
	(20484, 'Return after menu click', 0, ''),
	(20485, 'Auto jump choice', 0, ''),
	(20491, 'Item style tax', 0, ''),
	(20512, 'Arrangement mix', 0, ''),
	(20513, 'Menu mix dine-in', 0, ''),
	(20514, 'Menu mix bar', 0, ''),
	(20515, 'Menu mix takeout', 0, ''),
	(20516, 'Menu mix delivery', 0, ''),
	(20517, 'Menu mix QSR', 0, ''),
	(20520, 'Group on ticket', 0, ''),
	(20703, 'CC close until captured', 0, ''),
	(20803, 'Rounding topping', 0, ''),
	(20808, 'Takeout needs customer', 0, ''),
	(20812, 'Alcohol tax free locations', 0, ''),
	(20901, 'Tip suggestion 1', 15, ''),
	(20902, 'Tip suggestion 2', 18, ''),
	(20903, 'Tip suggestion 3', 20, ''),
	(20904, 'Tip suggestion 4', 25, ''),
	(20914, 'Tips hint on CC ticket', 0, ''),
	(30104, 'Store name', 0, 'Test Kitchen'),
	(30105, 'Address', 0, '1 Main Street'),
	(30106, 'Phone', 0, '(555) 010-0100'),
	(30109, 'Zip', 0, '62701'),
	(30146, 'CC print above', 0, '0.00'),
	(30147, 'CC allow partial', 1, ''),
	(30148, 'Earn points for amount', 0, '0'),
	(30157, 'Language mode of ticket', 0, ''),
	(30158, 'Language mode of prepayment', 0, ''),
	(30159, 'Language mode of receipt', 0, ''),
	(30172, 'Prepayment needs manager if price 0', 0, ''),
	(30179, 'Show change dialog', 0, ''),
	(30191, 'Settled order modifiable', 0, ''),
	(30197, 'Force lock', 0, ''),
	(30244, 'Delivery tax rate', 0, '0'),
	(30311, 'Merchant fee enabled', 0, ''),
	(30312, 'Merchant fee rate', 0, '0'),
	(39900, 'CC provider (swiped cards, card gateway)', 1, ''),
	(39904, 'EMV receipt from', 0, ''),
	(39905, 'EMV interface', 0, ''),
	(39910, 'GC provider', 1, ''),
	(40302, 'Tax 1 rate / locations', 31, '8.25'),
	(40305, 'Tax 1 included', 0, ''),
	(90107, 'Welcome text', 0, 'Thank you for dining with us!');

-- ---------------------------------------------------------------- language, locations, printers, annex names
insert into posLanguage(LangId, LangName, Active) values (3, 'English', 1);

insert into posLocation(Id, ResId) values (1, 101), (2, 102), (3, 103), (4, 104), (5, 105);
insert into posResourceItem(ResId, LangId, ResText) values
	(101, 3, 'Dine-in'), (102, 3, 'Bar'), (103, 3, 'Takeout'), (104, 3, 'Delivery'), (105, 3, 'Internet');

insert into tmpPrinters(PrinterName) values ('Kitchen Printer'), ('Receipt Printer');

insert into posAnnexType(Id, DefName) values
	(0, 'Subtotal'), (1, 'Discount'), (2, 'Surcharge'), (3, 'VIP Discount'), (4, 'Tip'),
	(5, 'Gratuity'), (6, 'Delivery Fee'), (7, 'Tax'), (8, 'Rounding'), (9, 'Credit');

-- A 64x64 PNG: the shape of every table (posTable.SharpId 1).
insert into posPicture(PictureId, ImageType, Picture, [Type]) values
	(1, 1, X'89504E470D0A1A0A0000000D4948445200000040000000400806000000AA6971DE000000734944415478DAEDDB210100201443C19F84242421049988432B907460279E983DBF1ABD9DE40A008037F69A11010000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000FC0FE03B0C20AF0B4347153F7BE85C650000000049454E44AE426082', 100);

-- ---------------------------------------------------------------- employees and rights
-- Right ids: 1 dine-in, 2 takeout, 3 delivery, 4 hostess, 5 settle, 6 void order, 7 void item, 11 exit,
-- 13 bar, 32 modify price. Group 1 has them all; group 3 (waiter) only the locations.
insert into posRightGroup(GroupId, Caption) values (1, 'Administrator'), (2, 'Manager'), (3, 'Waiter');
insert into posRightGroupItems(GroupId, RightId) values
	(1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6), (1, 7), (1, 11), (1, 13), (1, 32),
	(3, 1), (3, 2), (3, 3), (3, 13);

-- HoldCashDrawerType: 0 none, 1 the station's printer drawer, 2 staff bank.
insert into posEmployee(EmpId, FirstName, LastName, NickName, Password, Disabled, StartPage, LanguageId, HoldCashDrawerType) values
	(1, 'Ann', 'Admin', 'Ann', '1234', 0, 0, 3, 1),
	(2, 'Bob', 'Waiter', 'Bob', '5678', 0, 0, 3, 0);
insert into posEmployeeRole(EmpId, RightGroup) values (1, 1), (2, 3);

-- ---------------------------------------------------------------- tenders (SMId constants of CPaymentData; PayType = mode)
-- Offered (Status 1, SN < 100): cash, check, Visa, MasterCard, gift card; the rest are system modes.
insert into posSettleMode(SMId, PayType, Caption, NameRId, Status, SN) values
	(1, 0, 'Cash', 0, 1, 1),
	(2, 1, 'Check', 0, 1, 2),
	(3, 2, 'Certificate', 0, 1, 200),
	(4, 3, 'House Account', 0, 1, 200),
	(5, 4, 'Comp', 0, 1, 200),
	(6, 5, 'Visa', 0, 1, 3),
	(7, 5, 'MasterCard', 0, 1, 4),
	(8, 6, 'CC Void Sale', 0, 1, 200),
	(9, 7, 'CC Return', 0, 1, 200),
	(10, 8, 'CC Void Return', 0, 1, 200),
	(11, 9, 'CC Capture', 0, 1, 200),
	(12, 5, 'Discover', 0, 1, 200),
	(13, 5, 'Amex', 0, 1, 200),
	(14, 5, 'Diners', 0, 1, 200),
	(15, 5, 'JCB', 0, 1, 200),
	(16, 12, 'Gift Card', 0, 1, 5),
	(17, 16, 'GC Void Sale', 0, 1, 200),
	(18, 13, 'GC Return', 0, 1, 200),
	(19, 17, 'GC Void Return', 0, 1, 200),
	(20, 10, 'GC Issue', 0, 1, 200),
	(21, 14, 'GC Void Issue', 0, 1, 200),
	(22, 11, 'GC Reload', 0, 1, 200),
	(23, 15, 'GC Void Reload', 0, 1, 200),
	(24, 13, 'GC Recover', 0, 1, 200);

-- ---------------------------------------------------------------- cash drawer: the printer drawer of station 1
-- PrintCode is "printer;command;connectId". Status 2 = cashier out.
insert into posCashDrawer(DrawerId, Caption, ConnectType, ConnectClientId, Status, ClientId, Notes, LastOpTime, LastEmpId, Cash, PrintCode) values
	(1, 'Front Drawer', 3, 1, 2, 0, '', null, 0, 0, 'Receipt Printer;27,112,0,64,240;1');
insert into posCashDrawerEmployee(DrawerId, EmpId) values (1, 1);
insert into posCashDrawerSettleMode(DrawerId, SMId) values (1, 1), (1, 2), (1, 6), (1, 7), (1, 16);

-- ---------------------------------------------------------------- floor plan
insert into posTableGroup(GroupId, Caption, Grouptype, PictureId) values
	(1, 'Dining Room', 1, 0),
	(2, 'Bar', 2, 0);
insert into posTable(TableId, TableName, Capacity, Enable, GroupId, IsTemp, Attrib, CurrentRole, Status, PosX, PosY, Width, High, Rotation, SharpId) values
	(101, 'T1', 4, 1, 1, 0, 0, 0, 1, 20, 20, 80, 80, 0, 1),
	(102, 'T2', 4, 1, 1, 0, 0, 0, 1, 120, 20, 80, 80, 0, 1),
	(103, 'T3', 2, 1, 1, 0, 0, 0, 1, 220, 20, 80, 80, 0, 1),
	(104, 'T4', 6, 1, 1, 0, 0, 0, 1, 20, 120, 80, 80, 0, 1),
	(201, 'B1', 2, 1, 2, 0, 0, 0, 1, 20, 20, 80, 80, 0, 1),
	(202, 'B2', 2, 1, 2, 0, 0, 0, 1, 120, 20, 80, 80, 0, 1);

-- ---------------------------------------------------------------- schedule: every location, every day, all day
insert into posSchedule(SchId, LocationMask, WeekAvailable, StartDate, EndDate, StartTime, EndTime) values
	(1, 31, 127, '2000-01-01', '', '00:00:00', '00:00:00');

-- ---------------------------------------------------------------- choices
-- Mask: 1 pizza crust, 2 pizza topping. Prices: posChoicePrice (PriceModifier 0 free, 1 fixed, 2 percent).
insert into posChoice(CId, Name, NameRId, ActiveFlag, Mask, PriceModifier, FixAmount, Percentage, SchId) values
	(201, 'Rare', 0, 1, 0, 0, 0, 0, 0),
	(202, 'Medium', 0, 1, 0, 0, 0, 0, 0),
	(203, 'Well Done', 0, 1, 0, 0, 0, 0, 0),
	(204, 'Cheese', 0, 1, 0, 1, 0.50, 0, 1),
	(205, 'Bacon', 0, 1, 0, 1, 1.00, 0, 1),
	(206, 'No Onion', 0, 1, 0, 0, 0, 0, 0),
	(301, 'Thin Crust', 0, 1, 1, 0, 0, 0, 0),
	(302, 'Thick Crust', 0, 1, 1, 0, 0, 0, 0),
	(311, 'Pepperoni', 0, 1, 2, 0, 0, 0, 0),
	(312, 'Mushroom', 0, 1, 2, 0, 0, 0, 0),
	(313, 'Extra Cheese', 0, 1, 2, 0, 0, 0, 0);
insert into posChoicePrice(ChoiceId, SchId, Priority, PriceModifier, FixAmount, Percentage) values
	(204, 1, 0, 1, 0.50, 0),
	(205, 1, 0, 1, 1.00, 0);

insert into posChoiceSet(SetId, Name, Mask, NameRId, IsMultiChoice, ActiveFlag, OverridePrice, FixAmount, Percentage) values
	(1, 'Doneness', 0, 0, 0, 1, 0, 0, 0),
	(2, 'Burger Extras', 0, 0, 1, 1, 0, 0, 0);
insert into posChoiceSetList(SetId, CId, CSId) values
	(1, 201, 1), (1, 202, 2), (1, 203, 3),
	(2, 204, 4), (2, 205, 5), (2, 206, 6);
insert into posChoiceSetCoord(CSId, Style, Page, Col, Row, Color, FontColor) values
	(1, 0, 0, 0, 0, 1, 0), (2, 0, 0, 1, 0, 1, 0), (3, 0, 0, 2, 0, 1, 0),
	(4, 0, 0, 0, 0, 2, 0), (5, 0, 0, 1, 0, 2, 0), (6, 0, 0, 2, 0, 2, 0);

-- ---------------------------------------------------------------- pizza: portions (Mask 2, ids 1..10 as SKPizza numbers them) and sizes
insert into POSPIZZASize(SId, Name, CalcParam, Mask, ActiveFlag) values
	(1, 'Entire', 1, 2, 1),
	(2, '1st Half', 0.5, 2, 1), (3, '2nd Half', 0.5, 2, 1),
	(4, '1st Third', 0.3333, 2, 1), (5, '2nd Third', 0.3333, 2, 1), (6, '3rd Third', 0.3333, 2, 1),
	(7, '1st Quarter', 0.25, 2, 1), (8, '2nd Quarter', 0.25, 2, 1), (9, '3rd Quarter', 0.25, 2, 1), (10, '4th Quarter', 0.25, 2, 1),
	(11, 'Small 10"', 1, 1, 1),
	(12, 'Large 14"', 1, 1, 1);
insert into POSPIZZASizeAvailable(AId, SizeId, MenuId, State) values (1, 11, 109, 0), (2, 12, 109, 0);
insert into POSPIZZACrustAvailable(MenuId, CrustId, State) values (109, 301, 0), (109, 302, 0);
insert into POSSize2Pizza(Id, AId, SchId, Priority, Price) values (1, 1, 1, 0, 10.00), (2, 2, 1, 0, 14.00);
insert into POSSize2Curst(Id, SId, CId, SchId, Priority, Price) values
	(1, 11, 301, 1, 0, 0.00), (2, 11, 302, 1, 0, 1.00),
	(3, 12, 301, 1, 0, 0.00), (4, 12, 302, 1, 0, 1.50);
insert into POSSize2Topping(Id, SId, TId, SchId, Priority, Price) values
	(1, 11, 311, 1, 0, 1.00), (2, 11, 312, 1, 0, 0.75), (3, 11, 313, 1, 0, 1.00),
	(4, 12, 311, 1, 0, 1.50), (5, 12, 312, 1, 0, 1.00), (6, 12, 313, 1, 0, 1.50);

-- ---------------------------------------------------------------- menu sets (sub-sets of the set menu 107)
insert into POSMenuSubSet(SubID, SubName, Style) values (1, 'Side', 0), (2, 'Drink', 0);
insert into POSMenuSubSetList(Id, SubId, MenuId, Number, State, Price) values
	(1, 1, 103, 1, 0, 0.00), (2, 1, 104, 1, 0, 1.00),
	(3, 2, 105, 1, 0, 0.00), (4, 2, 106, 1, 0, 0.00);

-- ---------------------------------------------------------------- menus (tables of schema-menu.sql)
insert into posMenuGroup(GroupId, Caption, NameRId) values
	(1, 'Kitchen', 0), (2, 'Beverage', 0), (3, 'Pizza', 0), (9, 'Gift Card', 0);

-- 101 plain, 102 with a required choice set, 103/104 plain sides, 105 sizes (asked when added), 106 plain
-- (the loyalty reward), 107 set menu, 108 combo, 109 pizza, 110 open food, 111 market price, 112 sold by
-- weight with the quantity asked, 9000001/9000002 the gift-card issue and reload lines.
insert into posMenu(MenuId, Name, NameRId, GroupId, Style, Mask, Enable, Tax1, Tax2, Tax3, Tax4, Alcohol, Seafood,
		OpenFood, MarketPrice, InputCount, SizeDialog, QtyNeedRight, SetToOrder, BonusPoint, SizeDef, SizeMask) values
	(101, 'Burger', 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0),
	(102, 'Steak', 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(103, 'Fries', 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(104, 'Salad', 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(105, 'Soda', 0, 2, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2, 7),
	(106, 'Coffee', 0, 2, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(107, 'Lunch Set', 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(108, 'Combo Meal', 0, 1, 3, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(109, 'Pizza', 0, 3, 0, 32, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(110, 'Open Food', 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0),
	(111, 'Lobster', 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0),
	(112, 'Wings (lb)', 0, 1, 0, 4, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0),
	(9000001, 'Gift Card Issue', 0, 9, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(9000002, 'Gift Card Reload', 0, 9, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

insert into posMenuPrice(PriceId, MenuId, SizeId, SchId, Priority, Price) values
	(1, 101, 0, 1, 0, 8.95),
	(2, 102, 0, 1, 0, 18.95),
	(3, 103, 0, 1, 0, 3.50),
	(4, 104, 0, 1, 0, 4.50),
	(5, 105, 0, 1, 0, 1.95),
	(6, 105, 1, 1, 0, 1.50),
	(7, 105, 2, 1, 0, 1.95),
	(8, 105, 4, 1, 0, 2.45),
	(9, 106, 0, 1, 0, 2.00),
	(10, 107, 0, 1, 0, 12.95),
	(11, 108, 0, 1, 0, 9.99),
	(12, 109, 0, 1, 0, 10.00),
	(13, 110, 0, 1, 0, 0.00),
	(14, 111, 0, 1, 0, 0.00),
	(15, 112, 0, 1, 0, 9.00),
	(16, 9000001, 0, 1, 0, 0.00),
	(17, 9000002, 0, 1, 0, 0.00);

insert into posMenuSizeName(MenuId, SizeId, LangId, SizeName) values
	(0, 1, 3, 'Small'), (0, 2, 3, 'Medium'), (0, 4, 3, 'Large'), (0, 8, 3, 'X-Large');

-- Style 1 option, 3 required; Mask 1 several choices.
insert into posMenuChoice(MenuId, SetId, Location, Style, ChargeType, Charge, MaxCount, Mask) values
	(101, 2, 0, 1, 0, 0, 255, 1),
	(102, 1, 0, 3, 0, 0, 1, 0);

insert into posMenuSubSetLink(MenuId, SubId, SN) values (107, 1, 1), (107, 2, 2);

insert into posMenuComboItem(ComboMenuId, MenuId, IsUnique) values (108, 101, 1), (108, 103, 0), (108, 105, 0);
insert into posMenuComboPrice(PriceId, ComboMenuId, MenuId, SchId, Priority, Price) values
	(1, 108, 101, 1, 0, 0.00), (2, 108, 103, 1, 0, 0.00), (3, 108, 105, 1, 0, 0.50);

-- ---------------------------------------------------------------- categories and their button grids (style 0, page 0)
insert into posMenuCategories(CateId, CateName, NameRId, SN, InternetSN, DigitalSN, ShowMask, ButtonColor, Mask, Active, IsSubCategory, FatherCateId) values
	(1, 'Food', 0, 1, 0, 0, 15, 1, 0, 1, 0, 0),
	(2, 'Drinks', 0, 2, 0, 0, 15, 2, 0, 1, 0, 0),
	(3, 'Specials', 0, 3, 0, 0, 15, 3, 0, 1, 0, 0);
insert into posMenuCategoriesList(MCId, CateId, MenuId, Mask, InternetSN, DigitalSN) values
	(1, 1, 101, 0, 0, 0), (2, 1, 102, 0, 0, 0), (3, 1, 103, 0, 0, 0), (4, 1, 104, 0, 0, 0), (5, 1, 112, 0, 0, 0),
	(6, 2, 105, 0, 0, 0), (7, 2, 106, 0, 0, 0),
	(8, 3, 107, 0, 0, 0), (9, 3, 108, 0, 0, 0), (10, 3, 109, 0, 0, 0), (11, 3, 110, 0, 0, 0), (12, 3, 111, 0, 0, 0);
insert into posMenuCategoriesCoord(MCId, Style, Page, Col, Row, Color, FontColor) values
	(1, 0, 0, 0, 0, 1, 0), (2, 0, 0, 1, 0, 1, 0), (3, 0, 0, 2, 0, 1, 0), (4, 0, 0, 0, 1, 1, 0), (5, 0, 0, 1, 1, 1, 0),
	(6, 0, 0, 0, 0, 2, 0), (7, 0, 0, 1, 0, 2, 0),
	(8, 0, 0, 0, 0, 3, 0), (9, 0, 0, 1, 0, 3, 0), (10, 0, 0, 2, 0, 3, 0), (11, 0, 0, 0, 1, 3, 0), (12, 0, 0, 1, 1, 3, 0);
-- a choice straight from the Food grid: Well Done of the Doneness set (choice set list row 3)
insert into posMenuChoiceInCateCoord(CateId, CSId, Style, Page, Col, Row, Color, FontColor) values (1, 3, 0, 0, 2, 1, 1, 0);

-- ---------------------------------------------------------------- discounts and surcharges
-- Type 1 discount / 2 surcharge; ApplyTo 1 order / 2 item; Style 1 amount / 2 percent.
insert into posDiscount(DiscountId, Caption, Type, ApplyTo, Style, LocationMask, Mask, IsHide, Amount, MinType, MinTotal,
		RightId, PersonLimit, WeekAvailable, StartDate, EndDate, StartTime, EndTime, Notes) values
	(1, '10% Off', 1, 1, 2, 31, 0, 0, 10.00, 0, 0, 0, 0, 127, '2000-01-01', '', '00:00:00', '00:00:00', ''),
	(2, '$2 Off Item', 1, 2, 1, 31, 0, 0, 2.00, 0, 0, 0, 0, 127, '2000-01-01', '', '00:00:00', '00:00:00', ''),
	(3, 'Service Charge', 2, 1, 2, 31, 0, 0, 5.00, 0, 0, 0, 0, 127, '2000-01-01', '', '00:00:00', '00:00:00', ''),
	(4, 'Split Plate', 2, 2, 1, 31, 0, 0, 1.00, 0, 0, 0, 0, 127, '2000-01-01', '', '00:00:00', '00:00:00', '');

-- ---------------------------------------------------------------- loyalty: 100 points buy a free coffee
-- Style 0 points reward (Windows = points needed); RewardType 3 free item.
insert into posLoyalty(Id, Caption, Style, [Option], Windows, RewardType, ChildFree, ItemId, ItemSize, ItemName, TaxOption, Qty, RewardValue) values
	(1, 'Free Coffee', 0, 0, 100, 3, 0, 106, 0, 'Coffee', 0, 1, 0.00);
insert into posLoyaltyPlan(Id, Caption, [Option]) values (1, 'Points Club', 0);
insert into posLoyaltyPlanItem(PlanId, LoyaltyId, [Option], Priority) values (1, 1, 0, 1);

-- ---------------------------------------------------------------- a customer with a phone and a delivery address
insert into posCustomer(CustomerId, FirstName, LastName, TelNumber, PhoneExt, Address, City, State, PostCode, EMail,
		BirthDay, InHouseCharge, CreateTime, BDYOfLoyalty, LoyaltyPoint, LoyaltyPlan) values
	(1, 'Carol', 'Smith', '5550100123', '', '12 Oak Avenue', 'Springfield', 'IL', '62701', 'carol@example.com',
		null, 0, '2024-01-01 12:00:00', 0, 120, 1);
insert into posCustomerPhone(PhoneId, CustomerId, FirstName, LastName, Phone, PhoneExt, Notes) values
	(1, 1, 'Carol', 'Smith', '5550100123', '', '');
insert into posCustomerDeliveryInfo(DeliveryId, CustomerId, FirstName, LastName, TelNumber, PhoneExt, Address, City, State,
		PostCode, DeliveryCost, DeliveryFee) values
	(1, 1, 'Carol', 'Smith', '5550100123', '', '12 Oak Avenue', 'Springfield', 'IL', '62701', 1.50, 3.00);

-- ---------------------------------------------------------------- order editor function buttons (FrameSale)
-- Portrait 11 rows x 2 columns, landscape 22 rows x 1 column: 22 buttons fit. The 7 functions left out
-- (Enabled 0) share a cell with one that is shown; swap Enabled of the two rows of a cell to use one.
-- portrait page (218103808 = 0x0D000000): function id = BtnId - 218103808
insert into posFunButtons(PageId, BtnId, Name, NameRId, ColIndex, RowIndex, Enabled) values
	(218103808, 218103810, 'Done', 0, 0, 0, 1),
	(218103808, 218103809, 'Cancel', 0, 1, 0, 1),
	(218103808, 218103823, 'Check Out', 0, 0, 1, 1),
	(218103808, 218103815, 'Print', 0, 1, 1, 1),
	(218103808, 218103812, 'Choice', 0, 0, 2, 1),
	(218103808, 218103811, 'Custom Choice', 0, 1, 2, 1),
	(218103808, 218103814, 'Qty', 0, 0, 3, 1),
	(218103808, 218103813, 'Price', 0, 1, 3, 1),
	(218103808, 218103816, 'Size', 0, 0, 4, 1),
	(218103808, 218103817, 'Void Item', 0, 1, 4, 1),
	(218103808, 218103818, 'Repeat', 0, 0, 5, 1),
	(218103808, 218103820, 'Discount', 0, 1, 5, 1),
	(218103808, 218103819, 'Surcharge', 0, 0, 6, 1),
	(218103808, 218103828, 'Customer', 0, 1, 6, 1),
	(218103808, 218103825, 'Guests', 0, 0, 7, 1),
	(218103808, 218103827, 'By Seat', 0, 1, 7, 1),
	(218103808, 218103826, 'Move Item', 0, 1, 7, 0),
	(218103808, 218103833, 'Note', 0, 0, 8, 1),
	(218103808, 218103834, 'Delivery Note', 0, 0, 8, 0),
	(218103808, 218103822, 'To Go', 0, 1, 8, 1),
	(218103808, 218103842, 'Change Course', 0, 1, 8, 0),
	(218103808, 218103832, 'Split', 0, 0, 9, 1),
	(218103808, 218103840, 'Split Note', 0, 0, 9, 0),
	(218103808, 218103824, 'Gift Card', 0, 1, 9, 1),
	(218103808, 218103841, 'Course Line', 0, 1, 9, 0),
	(218103808, 218103829, 'Choice Price', 0, 0, 10, 1),
	(218103808, 218103821, 'Coursing', 0, 0, 10, 0),
	(218103808, 218103830, 'Modify Combo', 0, 1, 10, 1),
	(218103808, 218103831, 'Fire Course', 0, 1, 10, 0);
-- landscape page (268435456 = 0x10000000): function id = BtnId - 268435456
insert into posFunButtons(PageId, BtnId, Name, NameRId, ColIndex, RowIndex, Enabled) values
	(268435456, 268435458, 'Done', 0, 0, 0, 1),
	(268435456, 268435457, 'Cancel', 0, 0, 1, 1),
	(268435456, 268435471, 'Check Out', 0, 0, 2, 1),
	(268435456, 268435463, 'Print', 0, 0, 3, 1),
	(268435456, 268435460, 'Choice', 0, 0, 4, 1),
	(268435456, 268435459, 'Custom Choice', 0, 0, 5, 1),
	(268435456, 268435462, 'Qty', 0, 0, 6, 1),
	(268435456, 268435461, 'Price', 0, 0, 7, 1),
	(268435456, 268435464, 'Size', 0, 0, 8, 1),
	(268435456, 268435465, 'Void Item', 0, 0, 9, 1),
	(268435456, 268435466, 'Repeat', 0, 0, 10, 1),
	(268435456, 268435468, 'Discount', 0, 0, 11, 1),
	(268435456, 268435467, 'Surcharge', 0, 0, 12, 1),
	(268435456, 268435476, 'Customer', 0, 0, 13, 1),
	(268435456, 268435473, 'Guests', 0, 0, 14, 1),
	(268435456, 268435475, 'By Seat', 0, 0, 15, 1),
	(268435456, 268435474, 'Move Item', 0, 0, 15, 0),
	(268435456, 268435481, 'Note', 0, 0, 16, 1),
	(268435456, 268435482, 'Delivery Note', 0, 0, 16, 0),
	(268435456, 268435470, 'To Go', 0, 0, 17, 1),
	(268435456, 268435490, 'Change Course', 0, 0, 17, 0),
	(268435456, 268435480, 'Split', 0, 0, 18, 1),
	(268435456, 268435488, 'Split Note', 0, 0, 18, 0),
	(268435456, 268435472, 'Gift Card', 0, 0, 19, 1),
	(268435456, 268435489, 'Course Line', 0, 0, 19, 0),
	(268435456, 268435477, 'Choice Price', 0, 0, 20, 1),
	(268435456, 268435469, 'Coursing', 0, 0, 20, 0),
	(268435456, 268435478, 'Modify Combo', 0, 0, 21, 1),
	(268435456, 268435479, 'Fire Course', 0, 0, 21, 0);
