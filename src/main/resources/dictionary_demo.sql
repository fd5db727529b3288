-- Demo dictionaries of the group "dictionarydemo" (dictionary/_dictcfg/_catalog_dictionarydemo.xml).
DROP TABLE IF EXISTS demo_book;
CREATE TABLE demo_book (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	pid VARCHAR(32),
	label VARCHAR(100),
	author VARCHAR(50),
	publish VARCHAR(100),
	info VARCHAR(200),
	grp VARCHAR(50),
	sort INT
) DEFAULT CHARSET=utf8mb4;
INSERT INTO demo_book VALUES
	('1', '1', '红楼梦', '曹雪芹', '人民文学出版社', '清代长篇章回小说', '古典名著', 1),
	('2', '1', '西游记', '吴承恩', '人民文学出版社', '明代神魔小说', '古典名著', 2),
	('3', '1', '水浒传', '施耐庵', '人民文学出版社', '元末明初英雄传奇', '古典名著', 3),
	('4', '2', '呐喊', '鲁迅', '新潮社', '现代短篇小说集', '现代文学', 4),
	('5', '2', '围城', '钱锺书', '晨光出版公司', '现代长篇小说', '现代文学', 5),
	('6', '2', '边城', '沈从文', '生活书店', '现代中篇小说', '现代文学', 6);

DROP TABLE IF EXISTS demo_region;
CREATE TABLE demo_region (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	pid VARCHAR(32),
	label VARCHAR(100),
	sort INT,
	depth INT
) DEFAULT CHARSET=utf8mb4;
INSERT INTO demo_region VALUES
	('11', '0', '北京市', 1, 1),
	('1101', '11', '东城区', 2, 2),
	('1102', '11', '西城区', 3, 2),
	('31', '0', '上海市', 4, 1),
	('3101', '31', '黄浦区', 5, 2),
	('3104', '31', '徐汇区', 6, 2),
	('32', '0', '江苏省', 7, 1),
	('3201', '32', '南京市', 8, 2),
	('320102', '3201', '玄武区', 9, 3),
	('320104', '3201', '秦淮区', 10, 3),
	('3202', '32', '无锡市', 11, 2);
